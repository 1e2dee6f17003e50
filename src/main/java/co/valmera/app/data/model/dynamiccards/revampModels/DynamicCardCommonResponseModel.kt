package co.valmera.app.data.model.dynamiccards.revampModels

/** A single card answer, e.g. the home's sticky course card. */
class DynamicCardCommonResponseModel {
    var data: DynamicCardCommonDataModel? = null
}
