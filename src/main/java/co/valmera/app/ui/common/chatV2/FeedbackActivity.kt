/*
 * Runs a customer feedback flow: it creates the FeedbackViewModel, observes its feedback and
 * submit LiveData, then asks it to fetch the feedback form. The first successful fetch opens a
 * CustomerFeedbackBottomSheet, later ones update that same sheet, and a fetch error closes the
 * activity. The sheet reports back through the listener and OptionsView callbacks, which save
 * answers, fetch options for a tag, or submit the feedback as a callback request. A successful
 * submit swaps the sheet for a confirmation dialog, and a callback-requested flag kept in the view
 * model decides whether a dismiss request closes the activity.
 */
package co.valmera.app.ui.common.chatV2

import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import feedback.FeedbackViewModel
import dialogs.ConfirmDialog
import dialogs.ConfirmDialog.ConfirmDialogListener
import chatoptions.OptionsView
import helpers.DeeplinkNavigator
import resource.Resource
import utils.ViewUtils
import java.util.HashSet

class FeedbackActivity : BaseActivity(), CustomerFeedbackBottomSheet.CustomerFeedbackListener, OptionsView {

    private val selectedOptions = HashSet<Option>()
    lateinit var viewModel: FeedbackViewModel
    /**
     * Null until the first successful fetch opens a sheet, so every progress call made through it
     * does nothing before then.
     */
    var bottomSheet: CustomerFeedbackBottomSheet? = null

    override fun onCategoryResponse(response: CategoryResponseModel.CategoryResponse?) {
    }

    override fun onAnswersSubmitted(customerFeedbackId: Int, answerSet: HashSet<Option>) {
        // Forwards the form id and the selected options unchanged to the view model for saving.
        viewModel.saveAnswers(customerFeedbackId, answerSet)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        // Must run before fetchCustomerFeedback, since it injects the factory and creates the view
        // model that the fetch is called on.
        setupViewModel()
        viewModel.fetchCustomerFeedback()
    }

    fun setupViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(FeedbackViewModel::class.java)
        observeViewModel()
    }

    override fun showLoading() {
        bottomSheet?.showProgress()
    }

    override fun hideLoading() {
        bottomSheet?.hideProgress()
    }

    fun observeViewModel() {
        viewModel.getFeedbackLiveData().observe(this) { onFeedbackStateChanged(this@FeedbackActivity, it) }
        viewModel.getSubmitLiveData().observe(this) { onSubmitStateChanged(this@FeedbackActivity, it) }

    }

    private fun onFeedbackStateChanged(
        activity: FeedbackActivity,
        it: Resource<CustomerFeedbackResponseModel?>
    ) {
        when (it.status) {
            ResourceStatus.LOADING -> {
                activity.bottomSheet?.showProgress()
            }

            ResourceStatus.SUCCESS -> {
                val data = it.data
                // A SUCCESS with null data or no feedback model is ignored, and any visible
                // progress indicator keeps running.
                data?.let {
                    val feedbackModel = data.getCustomerFeedbackModel()
                    feedbackModel?.let {
                        // Reuses the open sheet if there is one, so repeated successes refresh it
                        // instead of stacking a second sheet.
                        activity.bottomSheet?.let {
                            it.updateFeedback(feedbackModel)

                        } ?: run {
                            activity.showFeedbackSheet(feedbackModel)
                        }
                        activity.bottomSheet?.hideProgress()

                    }
                }
            }

            ResourceStatus.ERROR -> {
                activity.bottomSheet?.hideProgress()
                activity.finish()
            }

            else -> {}
        }
    }

    private fun onSubmitStateChanged(
        activity: FeedbackActivity,
        it: Resource<CustomerFeedbackResponseModel>
    ) {
        when (it.status) {
            ResourceStatus.LOADING -> {
                activity.bottomSheet?.showProgress()
            }

            ResourceStatus.SUCCESS -> {
                // The message and deeplink read here were stored in the view model by
                // onDeeplinkSelected when it started the submit.
                activity.showSuccessDialog(
                    activity.viewModel.getSuccessMessage(),
                    activity.viewModel.getSuccessDeeplink()
                )
                activity.bottomSheet?.hideProgress()

            }

            ResourceStatus.ERROR -> {
                // Clears the pending flag so a later dismiss request can close the activity again.
                activity.viewModel.setCallbackRequested(false)
                activity.bottomSheet?.hideProgress()
            }

            else -> {}
        }
    }

    // Stays open while a callback request is still pending.
    override fun onDismissRequested() {
        // The flag is set in onDeeplinkSelected and cleared when the submit fails or the success
        // dialog opens.
        if (!viewModel.isCallbackRequested()) {
            finish()
        }
    }

    override fun onDeeplinkSelected(
        tag: String?,
        callback: String?,
        deeplinkModel: DeeplinkModel?
    ) {
        // A non-empty callback ends the flow by submitting the feedback and keeping its text and
        // deeplink for the success dialog; otherwise the tag asks the view model for the next
        // options.
        if (ViewUtils.isNotEmpty(callback)) {
            viewModel.apply {
                setCallbackRequested(true)
                submitFeedback()
                setSuccessMessage(callback)
                setSuccessDeeplink(deeplinkModel)
            }
        } else {
            viewModel.fetchOptions(tag)
        }
    }

    override fun showSuccessDialog(message: String?, model: DeeplinkModel?) {
        bottomSheet?.dismiss()
        // Cleared because the sheet is being dismissed here, so its dismiss request is not held
        // back by the pending flag.
        viewModel.apply { setCallbackRequested(false) }

        // The thank-you string, the current user's name and "!" are joined with no spaces added.
        val title = getString(R.string.thankyou_with_comma) + viewModel.getCurrentUser().name+"!"
        // A null or empty message falls back to the default community string, so the assertion
        // below only runs on a non-empty message.
        val message = if (TextUtils.isEmpty(message)) {
            getString(R.string.we_will_add_you_community_gp)
        } else {
            message!!
        }
        val okay = getString(R.string.okay)

        val confirmDialogListener: ConfirmDialogListener = object : ConfirmDialogListener {
            override fun onPositiveClick(tag: Int) {
                // Finishes first, then opens the deeplink only when one was supplied; with none,
                // confirming just leaves the screen.
                finish()
                if (model != null)
                    DeeplinkNavigator.navigate(this@FeedbackActivity, model, viewModel.getCurrentUser().type)
            }

            override fun onNegativeClick(tag: Int) {}
        }

        ConfirmDialog(
            this,
            3,
            R.drawable.ic_publish_dialog,
            title,
            message,
            okay,
            confirmDialogListener,
            false,
            isCancellable = false
        ).show()

    }

    fun showFeedbackSheet(feedbackEntity: CustomerFeedbackModel) {
        // Stores the form id in the view model before the sheet is shown.
        viewModel.setFeedbackId(feedbackEntity.id)
        val selectedSheet =
            CustomerFeedbackBottomSheet.newInstance(feedbackEntity)
        selectedSheet.setExpandOnShow(true)
        selectedSheet.setListener(this)
        selectedSheet.show(supportFragmentManager, "CustomerFeedbackBottomSheet")
        bottomSheet = selectedSheet
    }
}
