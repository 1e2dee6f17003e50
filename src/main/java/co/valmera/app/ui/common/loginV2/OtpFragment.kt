/*
 * Runs the one-time-code step of login for either a phone number or an email address. On view
 * creation it injects dependencies, builds a LoginViewModel, starts observing OTP generation and
 * calls initViews, which reads cached organisation settings and arguments, fills in the texts and
 * asks the view model for OTP options. A successful generation stores the session id and starts a
 * one-second resend countdown posted on the root view; when it ends, the resend controls (and, if
 * enabled, the call controls) appear. A typed code, or one delivered by the local SMS broadcast,
 * goes to verifyOtp, which either returns it to the host activity as a result or hands it to
 * OtpSubmitListener. Setting receivedCredentials switches the contact and runs initViews again.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.truecaller.android.sdk.TrueProfile

import com.otpless.dto.OtplessResponse

import utils.ViewUtils

import databinding.OtpBinding

import g9.ContactInfoDialog
import g9.PrefilledCredentialDialog

import kotlin.properties.Delegates

import mg.PhoneNumberHintProvider

import login.LoginStepFragment
import login.LoginViewModel

import resource.ApiError

/**
 * The host context is expected to implement both nested listener interfaces. If it does not, the
 * listener fields stay null and every call through them is skipped.
 */
class OtpFragment : BaseFragment(), LoginStepFragment {

    lateinit var otpBinding: OtpBinding
    private lateinit var viewModel: LoginViewModel
    private var listener: OtpNavigationListener? = null
    private var submitListener: OtpSubmitListener? = null

    /**
     * Only receivedCredentials sets these two flags, and it sets them as opposites. While
     * contactValue is null both stay false, so initViews shows no description and picks channel 1.
     */
    private var isMobileMode: Boolean = false
    private var isEmailMode: Boolean = false
    private var contactValue: String? = null
    /**
     * 0 means the mobile channel and 1 means email. initViews recomputes it from isMobileMode. The
     * manual-entry block in submitOtp applies only when it is 0.
     */
    private var channelType: Int = 0
    private var otpEventType: String? = null
    private var countryCode: String? = null
    var isViaCall: Boolean = false
    /**
     * initViews replaces this with the param_manual_otp argument. A later generate response can
     * replace it again. submitOtp blocks entry when it is 0. A missing argument reads as 0 through
     * Bundle.getInt.
     */
    private var manualOtp = AppConstants.TriState.YES.value
    /**
     * Taken from cached org settings. updateViewVisibility shows the change-contact row once
     * resendCount reaches this value.
     */
    private var maxRetryCount = AppConstants.TriState.NO.value
    /**
     * Gates requestOtpByCall, the call button and the "or" label. Each of them acts only when this
     * equals TriState.YES.value.
     */
    private val callOptionMode: Int = AppConstants.TriState.NO.value

    // OTP state
    private var sessionId: Long = 0
    /**
     * initViews resets this to 0. It goes up by one each time a countdown expires, and every
     * requestOtp call sends it.
     */
    private var resendCount = 0
    /**
     * onStop sets this after removing the queued tick. onStart then resumes the countdown from the
     * saved resendCountdown.
     */
    private var wasStopped = false
    /**
     * Seconds left before resend becomes available. startResendTimer decrements it before each
     * post, and submitOtp sets it to 0 so the next tick ends the countdown.
     */
    private var resendCountdown = 46
    /**
     * verifyOtp reads this from the host's pendingCredentials. When it is non-null, the code is
     * returned as an activity result instead of being submitted.
     */
    private var loginToken: String? = null
    private var handler: Handler? = null
    /**
     * Holds the latest countdown tick, so onStop can remove it from the root view.
     */
    private var pendingCallback: Runnable? = null
    /**
     * Created in onCreateView, registered in onResume, unregistered in onPause and dropped in
     * onDestroy.
     */
    private var smsReceiver: SMSBroadcastReceiver? = null

    // Strings from server
    private var otpHeading: String? = null
    /**
     * showContactInfoDialog picks between these descriptions by isEmailMode.
     */
    private var mobileDescription: String? = null
    private var emailDescription: String? = null

    // Setting the credentials switches the contact and re-initialises the views
    var receivedCredentials: String? by Delegates.observable<String?>(null) { _, _, newValue ->
        if (isAdded && isVisible) {
            // The change applies only while the fragment is added and visible. Otherwise the
            // delegate keeps the new value, but the contact and the views stay as they were.
            // initViews recomputes channelType anyway.
            contactValue = newValue
            isEmailMode = ViewUtils.isValidEmail(contactValue)
            if (isEmailMode) {
                channelType = 1
            }
            isMobileMode = !isEmailMode
            initViews(otpBinding.root)
        }
    }

    /**
     * onRetryOtp and onRequestCall are the two back targets. onCredentialsPrefilled receives a
     * bundle whose param_prefilled_cred is "1".
     */
    interface OtpNavigationListener {
        fun onRetryOtp()
        fun onRequestCall()
        fun onCredentialsPrefilled(bundle: Bundle?)
    }

    /**
     * Handles local broadcasts on INTENT_FILTER_SMS. A non-null PARAM_SMS extra is written into
     * the field and verified at once. Any other broadcast only asks the user to type the code.
     */
    inner class SMSBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("PARAM_SMS")) {
                val message: String? = intent.getStringExtra("PARAM_SMS")
                if (message != null) {
                    this@OtpFragment.setOtpAndVerify(message)
                    return
                }
            }
            this@OtpFragment.showMessage(R.string.please_enter_otp)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With as?, a host that lacks an interface leaves that listener null rather than throwing.
        this.listener = context as? OtpNavigationListener
        this.submitListener = context as? OtpSubmitListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        otpBinding = OtpBinding.inflate(inflater, container, false)
        val root: ScrollView = otpBinding.root
        // Injection runs before ViewModelProvider is used. Observation starts before initViews
        // issues its first view-model request.
        getFragmentComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[LoginViewModel::class.java]
        observeViewModel()
        initViews(root)
        smsReceiver = SMSBroadcastReceiver()
        return root
    }

    override fun onResume() {
        super.onResume()
        if (smsReceiver != null) {
            // The SMS Retriever is restarted on every resume before the receiver is registered.
            // onPause undoes only the registration.
            startSmsRetriever()
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(smsReceiver!!, IntentFilter("INTENT_FILTER_SMS"))
        }
    }

    override fun onPause() {
        super.onPause()
        if (smsReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(smsReceiver!!)
        }
    }

    override fun onStart() {
        super.onStart()
        // The resend wording is used on resume even if the stopped countdown showed the call
        // wording.
        if (wasStopped) {
            wasStopped = false
            startResendTimer(false)
        }
    }

    override fun onStop() {
        super.onStop()
        // Removing the queued tick stops the self-reposting countdown until onStart.
        pendingCallback?.let { otpBinding.root.removeCallbacks(it) }
        wasStopped = true
    }

    override fun onDestroy() {
        super.onDestroy()
        smsReceiver = null
    }

    /**
     * Runs from onCreateView and on every credential change. It clears the entry, resendCount, the
     * change-contact row and the verify button, so each run starts the step afresh for the current
     * contact.
     */
    override fun initViews(view: View) {
        setupClickListeners()

        viewModel.setPhoneHint(phoneHintValue)
        otpBinding.etOtp.requestFocus()
        otpBinding.etOtp.setText("")
        otpBinding.llChangeContact.visibility = View.GONE
        resendCount = 0

        ViewUtils.setButtonEnabled(otpBinding.llVerifyOtp, false)
        otpBinding.llVerifyOtp.setLoadingState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)

        if (!isMobileMode) channelType = 1
        else channelType = 0

        // Cached org settings supply the defaults. A non-empty PARAM_COUNTRY_EXT argument then
        // overrides countryCode.
        val cachedOrg = viewModel.prefs.getOrgSettingsResponse()
        cachedOrg?.data?.let {
            countryCode = it.countryISO
            maxRetryCount = it.retryOtpCount
            mobileDescription = it.otpDescriptionForMobile
            emailDescription = it.otpDescriptionForEmail
            otpHeading = it.otpHeading
        }

        // Read args
        arguments?.let { args ->
            manualOtp = args.getInt("param_manual_otp")
            otpEventType = args.getString("PARAM_OTP_EVENT_TYPE")
            if (ViewUtils.isNotEmpty(args.getString("PARAM_COUNTRY_EXT"))) {
                countryCode = args.getString("PARAM_COUNTRY_EXT")
            }
        }

        // Example: with countryCode 91 and contactValue 5551234 the text reads +91-5551234. Email
        // mode shows the address as is. With neither mode, the description and title are left
        // unchanged.
        val contactDisplay: String? = if (isMobileMode) {
            "+${countryCode}-$contactValue"
        } else if (isEmailMode) {
            contactValue.toString()
        } else null

        contactDisplay?.let { display ->
            val html = "<font color='#000000'>$display</font>"
            // The flags overload of Html.fromHtml exists from API 24. Older devices use the
            // one-argument form. The contact, wrapped in a black font tag, fills the string's
            // placeholder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                otpBinding.tvDescription.text = Html.fromHtml(
                    getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, html),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                otpBinding.tvDescription.text = Html.fromHtml(
                    getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, html)
                )
            }
            if (isMobileMode) {
                otpBinding.tvTitle.text = getString(R.string.verify_your_mobile_number)
            } else {
                otpBinding.tvTitle.text = getString(R.string.verify_your_email_address)
            }
        }

        // API call
        if (contactValue != null && otpEventType != null) {
            // Needs contact, event type and org id. If any is missing, no request is sent. A null
            // countryCode is sent as an empty string.
            val org = getOrgId()
            org?.let {
                viewModel.fetchOtpOptions(
                    contactValue!!, it, channelType, false, otpEventType!!, countryCode ?: ""
                )
            }
        }

        // Clear old listeners before adding to prevent duplicates
        otpBinding.etOtp.removeTextChangedListener(textWatcher)
        otpBinding.etOtp.addTextChangedListener(textWatcher)
    }

    /**
     * setOnClickListener replaces earlier handlers, so repeated initViews runs do not stack
     * clicks.
     */
    private fun setupClickListeners() {
        otpBinding.llResendOtp.setOnClickListener { resendOtp() }
        otpBinding.etOtp.setOnClickListener { it.requestFocus() }
        otpBinding.llVerifyOtp.setOnClickListener { submitOtp() }
        otpBinding.llCallOtp.setOnClickListener { requestOtpByCall() }
        otpBinding.ivInfo.setOnClickListener { showContactInfoDialog() }
    }

    override fun onNavigateBack() {
        // isViaCall is a public flag that this class never sets itself. It chooses between the
        // call flow and the retry flow on back.
        if (isViaCall) listener?.onRequestCall() else listener?.onRetryOtp()
    }

    private fun observeViewModel() {
        viewModel.generateOtpState.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    // When offline, this only shows a toast. Otherwise the resend and call
                    // controls are hidden while the request runs.
                    if (!isNetworkConnected()) { showToast(R.string.no_internet_error); return@observe }
                    updateViewVisibility(false)
                    showToast(R.string.lbl_otp_generate_msg)
                }
                ResourceStatus.ERROR -> {
                    (resource.error as ApiError?)?.exception?.let { exception ->
                        if (!viewModel.isLimitReached() && exception.getResponseCode() == 424
                            && ViewUtils.isTrue(viewModel.prefs.getOrgSettingsResponse()?.data?.toShowAlternateOption)) {
                            showPrefilledCredentialDialog()
                        } else {
                            onError((resource.error as ApiError?)?.localizedMessage)
                            showToast(R.string.otp_generate_error)
                        }
                    }
                }
                ResourceStatus.SUCCESS -> {
                    resource.data?.let { handleOtpResponse(it) }
                    // Each success resets the countdown to 46 and posts a new tick chain.
                    setResendInterval(false)
                    startResendTimer(false)
                }
                else -> {}
            }
        }
    }

    private fun handleOtpResponse(data: GenerateOtpResponse) {
        sessionId = data.sessionId
        // Only a value that ViewUtils.isPositive accepts replaces manualOtp. Otherwise the
        // argument value stays.
        if (ViewUtils.isPositive(data.isManualOtp)) manualOtp = data.isManualOtp
    }

    /**
     * A single instance is kept so that removeTextChangedListener in initViews finds the earlier
     * registration.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) { updateVerifyButtonState() }
    }

    private fun updateVerifyButtonState() {
        // Any non-empty text enables the button. The four-character rule is checked only in
        // submitOtp.
        if (otpBinding.etOtp.text.toString().isNotEmpty()) {
            ViewUtils.setButtonEnabled(otpBinding.llVerifyOtp, true)
        } else {
            ViewUtils.setButtonEnabled(otpBinding.llVerifyOtp, false)
        }
    }

    private fun submitOtp() {
        // Manual entry may be disabled by the app owner; one number is exempt
        if ((contactValue != "9999900000") && manualOtp == 0 && channelType == 0) {
            showToast(R.string.manual_entry_otp_has_been_disabled_by_app_owner)
            return
        }

        val otpText = otpBinding.etOtp.text.toString()
        // Example: "123" shows wrong_otp and "" shows please_enter_valid_otp.
        if (otpText.isNotEmpty() && otpText.length == 4) {
            resendCountdown = 0
            verifyOtp(otpText)
        } else {
            otpBinding.tvErrorInfo.visibility = View.VISIBLE
            if (otpText.isEmpty()) {
                otpBinding.tvErrorInfo.setText(getString(R.string.please_enter_valid_otp))
            } else {
                otpBinding.tvErrorInfo.setText(getString(R.string.wrong_otp))
            }
            ViewUtils.shake(otpBinding.tvErrorInfo)
            // Resend and call controls are hidden while the error shakes. After 2 s,
            // restoreButtonsAfterError brings them back only if the countdown has ended.
            otpBinding.llResendOtp.visibility = View.GONE
            otpBinding.llCallOtp.visibility = View.GONE
            otpBinding.tvOr.visibility = View.GONE
            Handler().postDelayed({ restoreButtonsAfterError() }, 2000L)
        }
    }

    private fun verifyOtp(otpCode: String) {
        handler?.removeCallbacksAndMessages(null)
        hideKeyboard()

        // Return the OTP to the host activity when it supplies a token
        val hostActivity = activity as? LoginBottomSheetActivity
        // When the host is a LoginBottomSheetActivity holding pendingCredentials, nothing is
        // verified here. The activity finishes with RESULT_OK and extras for the code, the session
        // id and the channel flags; in mobile mode via_sms is 1 and via_email is 0.
        loginToken = hostActivity?.pendingCredentials

        if (loginToken != null) {
            val bundle = Bundle()
            bundle.putString("param_otp_token", otpCode)
            bundle.putLong("param_session_id", sessionId)
            bundle.putInt("param_via_sms", if (isMobileMode) 1 else 0)
            bundle.putInt("param_via_email", if (isEmailMode) 1 else 0)
            val resultIntent = Intent()
            resultIntent.putExtras(bundle)
            hostActivity?.setResult(Activity.RESULT_OK, resultIntent)
            hostActivity?.finish()
            return
        }

        if (isEmailMode) {
            otpBinding.llVerifyOtp.setLoadingState(true, getString(R.string.verifying_email))
        } else {
            otpBinding.llVerifyOtp.setLoadingState(true, getString(R.string.verifying_mobile_no))
        }

        // The contact is stored in prefs and the other contact kind is cleared before
        // submitListener is told. With a null contact, neither happens.
        contactValue?.let { contact ->
            if (isMobileMode) {
                viewModel.prefs.setMobile(contact)
                viewModel.prefs.setEmail("")
            } else {
                viewModel.prefs.setMobile("")
                viewModel.prefs.setEmail(contact)
            }

            submitListener?.onOTPSubmit(
                contact, otpCode, channelType, sessionId, isViaCall, null, null
            )

            // The loading indicator is reset after 800 ms whatever the verification outcome.
            Handler().postDelayed({
                if (isAdded || isVisible) {
                    otpBinding.llVerifyOtp.setLoadingState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)
                }
            }, 800L)
        }
    }

    private fun requestOtpByCall() {
        // Sends true as the via-call flag, where resendOtp sends false.
        if (callOptionMode == AppConstants.TriState.YES.value) {
            contactValue?.let { contact ->
                val org = getOrgId()
                org?.let {
                    viewModel.requestOtp(contact, it, channelType, true, otpEventType, resendCount, countryCode ?: "")
                }
            }
        } else {
            showMessage(R.string.this_feature_not_available)
        }
    }

    private fun resendOtp() {
        // The resend row is hidden at once. It returns when a later countdown expires or through
        // the error-restore path.
        otpBinding.llResendOtp.visibility = View.GONE
        contactValue?.let { contact ->
            val org = getOrgId()
            org?.let {
                viewModel.requestOtp(contact, it, channelType, false, otpEventType, resendCount, countryCode ?: "")
            }
        }
    }

    private fun startResendTimer(viaCall: Boolean) {
        // Trace: from 46, this decrements to 45 and posts. Each tick shows the value and calls
        // again, so 45 down to 1 are shown. The call that reaches 0 posts a tick which increments
        // resendCount and enables resend, about 46 s after the start.
        resendCountdown--
        val callback = Runnable {
            // A tick that runs while the fragment is detached or hidden ends the chain without
            // rescheduling.
            if (isAdded && isVisible) {
                if (resendCountdown <= 0) {
                    resendCount++
                    updateViewVisibility(true)
                } else {
                    otpBinding.tvResendTimer.visibility = View.VISIBLE
                    otpBinding.tvResendTimer.setTextColor(resources.getColor(R.color.gray100))
                    if (viaCall) {
                        otpBinding.tvResendTimer.text = getString(R.string.retry_via_call_in_seconds, resendCountdown.toString())
                    } else {
                        otpBinding.tvResendTimer.text = getString(R.string.resend_code_in, resendCountdown.toString())
                    }
                    startResendTimer(viaCall)
                }
            }
        }
        pendingCallback = callback
        otpBinding.root.postDelayed(callback, 1000)
    }

    fun updateViewVisibility(resendEnabled: Boolean) {
        // Example: with maxRetryCount 3, the third expired countdown makes resendCount 3 and shows
        // the change-contact row.
        if (resendCount >= maxRetryCount) {
            otpBinding.llChangeContact.visibility = View.VISIBLE
        }
        if (resendEnabled) {
            otpBinding.tvResendTimer.visibility = View.GONE
        }
        otpBinding.llResendOtp.visibility = ViewUtils.toVisibility(resendEnabled)
        if (callOptionMode == AppConstants.TriState.YES.value) {
            otpBinding.llCallOtp.visibility = ViewUtils.toVisibility(resendEnabled)
            otpBinding.tvOr.visibility = ViewUtils.toVisibility(resendEnabled)
        }
    }

    private fun restoreButtonsAfterError() {
        otpBinding.tvErrorInfo.visibility = View.GONE
        // The controls come back only when the countdown has already ended. Otherwise the running
        // timer enables them later.
        if (resendCountdown <= 0) {
            if (callOptionMode == AppConstants.TriState.YES.value) {
                otpBinding.llCallOtp.visibility = View.VISIBLE
                otpBinding.tvOr.visibility = View.VISIBLE
            }
            otpBinding.llResendOtp.visibility = View.VISIBLE
        }
    }

    private fun showContactInfoDialog() {
        val description: String? = if (isEmailMode) emailDescription else mobileDescription
        val dialog = ContactInfoDialog(requireContext(), description, otpHeading)
        dialog.show()
    }

    private fun showPrefilledCredentialDialog() {
        // "Use credentials" forwards a flagged bundle to the navigation listener, and "retry"
        // returns to the retry flow.
        val dialogListener = object : PrefilledCredentialDialog.CredentialEventListener {
            override fun onUseCredentials() {
                listener?.let { l ->
                    val bundle = Bundle()
                    bundle.putString("param_prefilled_cred", "1")
                    l.onCredentialsPrefilled(bundle)
                }
            }
            override fun onRetry() {
                listener?.onRetryOtp()
            }
        }
        val dialog = PrefilledCredentialDialog(requireContext(), null, dialogListener)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Queried anew on each access. A null hint becomes an empty string.
     */
    private val phoneHintValue: String
        get() = PhoneNumberHintProvider(requireContext()).hint().orEmpty()

    private fun startSmsRetriever() {
        // The task result is only logged. Codes arrive in this fragment as the local broadcast
        // handled by SMSBroadcastReceiver.
        val client = SmsRetriever.getClient(requireActivity())
        val task = client.startSmsRetriever()
        task.addOnSuccessListener { Log.e("SMS", "success") }
        task.addOnFailureListener { Log.d("SMS", "failure") }
    }

    private fun setOtpAndVerify(smsCode: String) {
        // Unlike submitOtp, this path skips the four-character check and the manual-entry check.
        otpBinding.etOtp.setText(smsCode)
        verifyOtp(smsCode)
    }

    fun setResendInterval(isManualOtp: Boolean) {
        // The observer always passes false, giving 46, which the countdown shows as 45 down to 1.
        resendCountdown = if (isManualOtp) 16 else 46
    }

    /**
     * This class passes null for the two profile arguments and its own contact, channel and
     * session values for the rest.
     */
    interface OtpSubmitListener {
        fun onOTPSubmit(
            contact: String = "",
            otp: String = "",
            channelType: Int,
            sessionId: Long = -1,
            isViaCall: Boolean = false,
            trueProfile: TrueProfile? = null,
            otplessResponse: OtplessResponse? = null
        )
    }

    companion object {
        /**
         * The argument keys set here are read back by initViews. The event type is stored as its
         * eventType string, and a null countryExt leaves the org country code in place.
         */
        fun newInstance(manualOtp: Int, otpEventType: AppConstants.EventType, countryExt: String?): OtpFragment {
            val fragment = OtpFragment()
            val args = Bundle()
            args.putInt("param_manual_otp", manualOtp)
            args.putString("PARAM_OTP_EVENT_TYPE", otpEventType.eventType)
            args.putString("PARAM_COUNTRY_EXT", countryExt)
            fragment.arguments = args
            return fragment
        }
    }
}
