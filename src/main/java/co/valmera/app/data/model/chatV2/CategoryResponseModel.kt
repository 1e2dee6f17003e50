package co.valmera.app.data.model.chatV2

/** The chat categories a user can join. */
class CategoryResponseModel {
    class CategoryResponse {
        var categories: ArrayList<Category>? = null
    }
}
