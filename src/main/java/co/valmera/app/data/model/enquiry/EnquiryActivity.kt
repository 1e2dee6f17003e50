package co.valmera.app.data.model.enquiry

/** A follow-up of an enquiry: its [type] (call, demo, counselling), when it is due and its status (created, done, missed). */
class EnquiryActivity {
    var id: Int = 0
    var type: String? = null
    var endTime: String? = null
    var status: String? = null
}
