package co.valmera.app.data.model.enquiry

/** An enquiry's follow-ups and the batches it was enrolled in, as the server sends them. */
class EnquiryListActivityModel {
    var enquiryActivityModel: EnquiryActivityModel? = null

    class EnquiryActivityModel {
        var batchData: String? = null
        var enquiryActivities: ArrayList<EnquiryActivity>? = null
    }
}
