package co.valmera.app.data.model.chatV2

/** The chat categories a user can join. */
class CategoryResponseModel {
    /** No member is read yet. */
    class CategoryResponse
}
