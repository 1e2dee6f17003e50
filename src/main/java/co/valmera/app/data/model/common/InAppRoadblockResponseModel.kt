package co.valmera.app.data.model.common

/** The full-screen prompts (roadblocks) the home may show, one per category. */
class InAppRoadblockResponseModel {
    var data: ArrayList<InAppRoadblockDataModel>? = null

    class InAppRoadblockDataModel {
        var roadblockCategoryId: Int? = null
        /** The image URL. */
        var creative: String? = null
    }
}
