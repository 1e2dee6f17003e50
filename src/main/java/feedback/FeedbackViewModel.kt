/*
 * Holds the customer-feedback state across the flow's steps. The request and the submission
 * results go into two LiveData objects through the publish helper, and answers are saved through
 * fetch. The screen also stores the feedback id, the success message, the deeplink and a callback
 * flag here. submitFeedback reads the stored id, so setFeedbackId must run first.
 */
package feedback

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import co.valmera.app.data.model.feedback.Option
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.fetch
import viewmodels.publish

/** The customer-feedback flow: the pending request, its options by tag, the answers and the submission. */
class FeedbackViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val feedback = MutableLiveData<Resource<CustomerFeedbackResponseModel?>>()
    private val submit = MutableLiveData<Resource<CustomerFeedbackResponseModel>>()
    /**
     * Stays 0 until setFeedbackId is called.
     */
    private var feedbackId = 0
    private var successMessage: String? = null
    private var successDeeplink: DeeplinkModel? = null
    private var callbackRequested = false

    fun getFeedbackLiveData(): LiveData<Resource<CustomerFeedbackResponseModel?>> = feedback
    fun getSubmitLiveData(): LiveData<Resource<CustomerFeedbackResponseModel>> = submit

    fun fetchCustomerFeedback() = fetchOptions(null)

    /** The request (or, for a [tag], its next options); an answer without a request is an ERROR: nothing to show. */
    fun fetchOptions(tag: String?) {
        // flatMap turns a response that carries no feedback model into an error, so it never
        // reaches observers as a success.
        val call = dataManager.fetchCustomerFeedback(tag).flatMap {
            if (it.getCustomerFeedbackModel() == null) Single.error(IllegalStateException("No feedback")) else Single.just(it)
        }
        disposables.publish(feedback, call, scheduler) { it }
    }

    /**
     * The id comes from the argument, not from the stored feedbackId, and nothing is published
     * when the save finishes.
     */
    fun saveAnswers(feedbackId: Int, answers: HashSet<Option>) =
        disposables.fetch(dataManager.saveFeedbackAnswers(feedbackId, answers), scheduler) {}

    /**
     * The stored feedbackId is sent, so this submits for id 0 if setFeedbackId was never called.
     */
    fun submitFeedback() = disposables.publish(submit, dataManager.submitFeedback(feedbackId), scheduler) { it }

    fun setFeedbackId(id: Int) {
        feedbackId = id
    }

    fun setSuccessMessage(message: String?) {
        successMessage = message
    }

    fun getSuccessMessage(): String? = successMessage

    fun setSuccessDeeplink(model: DeeplinkModel?) {
        successDeeplink = model
    }

    fun getSuccessDeeplink(): DeeplinkModel? = successDeeplink

    fun setCallbackRequested(requested: Boolean) {
        callbackRequested = requested
    }

    fun isCallbackRequested(): Boolean = callbackRequested

    fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    /**
     * Clearing the disposables stops pending requests, so no results are posted once the view
     * model is gone.
     */
    override fun onCleared() = disposables.clear()
}
