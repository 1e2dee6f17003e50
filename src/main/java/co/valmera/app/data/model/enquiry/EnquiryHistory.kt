package co.valmera.app.data.model.enquiry

/** One entry of an enquiry's history (a status change, a follow-up, an SMS) and when it happened (UTC). */
class EnquiryHistory {
    var description: String? = null
    var time: String? = null
}
