package co.valmera.app.data.model.feedback

/** The answer carrying the pending feedback request, if any. */
class CustomerFeedbackResponseModel {
    private var customerFeedbackModel: CustomerFeedbackModel? = null
    fun getCustomerFeedbackModel(): CustomerFeedbackModel? = customerFeedbackModel
}
