package co.valmera.app.data.model.feedback

/** A feedback request shown to the user. */
class CustomerFeedbackModel {
    var id: Int = 0
    var title: String? = null
    var options: ArrayList<Option>? = null
}
