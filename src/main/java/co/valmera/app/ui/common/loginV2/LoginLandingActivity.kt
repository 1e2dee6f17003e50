/*
 * Runs the login landing screen. It reads launch extras and the cached org settings, fetches org
 * settings when none are cached, and then shows either a saved-identifier "continue" button or a
 * phone/email entry field, along with optional Truecaller, WhatsApp-based OTPless and guest entry
 * points. Actual login is handed to DeeplinkNavigator, or, for Truecaller and OTPless results, to
 * a LoginPresenter created lazily over the view model. The LiveData observers drive the screen: a
 * tabs success runs setupScreen, and a login success routes to the home screen for the user's
 * role. setupScreen also parses ACTION_VIEW app links into this activity's own intent extras,
 * which navigateToHome then copies onward, and Play in-app update checks run on resume and when
 * org settings request an update.
 */
package co.valmera.app.ui.common.loginV2

import analytics.Analytics
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Annotation
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.TrialLiveClassData
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.AppConstants
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.credentials.IdentityProviders
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import com.otpless.dto.OtplessResponse
import com.otpless.views.OtplessManager
import com.truecaller.android.sdk.ITrueCallback
import com.truecaller.android.sdk.TrueError
import com.truecaller.android.sdk.TrueProfile
import com.truecaller.android.sdk.TruecallerSDK
import com.truecaller.android.sdk.TruecallerSdkScope
import config.AppConfig
import config.FeatureToggle
import databinding.ActivityLoginLandingBinding
import device.AppInstalledChecker
import events.AnalyticsEvent
import extensions.hasText
import extensions.isFlagOn
import extensions.isValidPhone
import extensions.matchesRegex
import extensions.toVisibility
import helpers.DeeplinkNavigator
import helpers.ActivityUtils
import pager.ViewPagerTransformer
import utils.ViewUtils
import viewmodel.LoginPresenter
import viewmodel.LoginViewModel2
import java.util.TimeZone

/**
 * Keeps all login state in plain mutable fields that are filled first from intent extras and then
 * from cached org settings, so the order of those two steps decides which value wins.
 */
class LoginLandingActivity : BaseActivity() {

    /**
     * Inflated in onCreate. Every view access in this class goes through it, so nothing may touch
     * the views before onCreate assigns it.
     */
    internal lateinit var binding: ActivityLoginLandingBinding
    /**
     * Assigned in onCreate before readIntentExtras runs, because that method and almost every
     * later step read the session through the view model.
     */
    private lateinit var viewModel: LoginViewModel2
    private var pagerAdapter: OnboardingPagerAdapter? = null
    /**
     * Built once in onCreate. isTruecallerAvailable and the request-code-100 branch of
     * onActivityResult re-initialise the SDK with this same scope before each use.
     */
    lateinit var trueScope: TruecallerSdkScope

    /**
     * A value of 0 selects phone entry in updateLoginFields, requestPhoneHint and the hint-picker
     * result. In submit, a value of 1 selects email validation.
     */
    internal var loginType = 0
    /**
     * Holds the last identifier found in the session. The "login another account" action sets it
     * to an empty string, and openDeeplinkLogin then falls back to sending the login type.
     */
    private var savedIdentifier: String? = null
    /**
     * These TriState ints are filled by readIntentExtras and loadOrgSettings. Most are tested with
     * isFlagOn, but truecallerEnabled is compared directly against TriState.YES.
     */
    private var showAlternateOptions = AppConstants.TriState.NO.value
    private var guestLoginEnabled = AppConstants.TriState.NO.value
    private var singleImageEnabled = AppConstants.TriState.NO.value
    private var truecallerEnabled = AppConstants.TriState.NO.value
    private var renderOtplessUi = AppConstants.TriState.NO.value
    /**
     * Read from the app's manifest meta-data when the Truecaller scope is built. It is only
     * attached to the Truecaller analytics events.
     */
    private var truecallerPartnerKey: String? = null
    /**
     * Filled from the org settings' countryISO, or an empty string when that is null. It is shown
     * after a "+" in the phone field and used to strip prefixes from picked phone numbers.
     */
    private var countryCode = ""

    /**
     * Recomputed by updateButtonVisibility. When guest login is off and a saved identifier exists,
     * it keeps whatever value it had before.
     */
    private var showGuestButton = false
    /**
     * Created in onCreate. While it is null, requestPhoneHint builds no picker intent and does
     * nothing.
     */
    private var credentialsClient: GoogleApiClient? = null

    /**
     * Set to true only by the "login another account" action. From then on hasSavedIdentifier
     * returns false for the rest of this activity's life, whatever the session holds.
     */
    private var isNewLoginFlow = false
    /**
     * Set only from a hint-picker result that passes validation. submit reads it, and a null value
     * is replaced by a single space before validation.
     */
    private var enteredInput: String? = null
    /**
     * Created lazily in onResume and showInstallCompleteDialog, and replaced in checkAppUpdate
     * after the old listener is unregistered.
     */
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Registered only for flexible updates in checkAppUpdate. When the download finishes it offers
     * the restart prompt, and showInstallCompleteDialog unregisters it so the prompt is not
     * repeated.
     */
    private var installStateListener: InstallStateUpdatedListener = InstallStateUpdatedListener { installState ->
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            showInstallCompleteDialog()
        }
    }

    /**
     * Lazy because viewModel is a lateinit set in onCreate. The first access, from a Truecaller or
     * OTPless success, must therefore come after onCreate.
     */
    private val otpCallbacksLazy: Lazy<OtpFragment.OtpSubmitListener> = lazy {
        LoginPresenter(this, null, viewModel)
    }

    /**
     * Evaluated once, at first use, and then cached, so later changes to renderOtplessUi are not
     * seen. When the flag is off, both package checks are skipped. Either WhatsApp or WhatsApp
     * Business being installed is enough.
     */
    private val isWhatsAppAvailableLazy: Lazy<Boolean> = lazy {
        renderOtplessUi.isFlagOn() &&
            (AppInstalledChecker.isInstalled(packageManager, "com.whatsapp") ||
                AppInstalledChecker.isInstalled(packageManager, "com.whatsapp.w4b"))
    }

    /**
     * Reposts itself through scheduleAutoScroll after every page step, forming a 3-second loop.
     * The loop stops once the activity is finishing, and onDestroy removes any pending post.
     */
    private val autoScrollTask = Runnable {
        if (!isFinishing) {
            scrollToNextPage()
            scheduleAutoScroll()
        }
    }

    companion object {
        /**
         * setupScreen finishes the activity when PARAM_EXIT_APP equals 1. CLEAR_TOP removes any
         * screens that sit above an existing instance of this activity.
         */
        fun createExitIntent(activity: BaseActivity?): Intent {
            val intent = Intent(activity, LoginLandingActivity::class.java)
            intent.putExtra("PARAM_EXIT_APP", 1)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }

        /**
         * Clears the whole task, so the splash screen starts on an empty back stack.
         */
        fun createSplashIntent(activity: BaseActivity?): Intent {
            val intent = Intent(activity, KSplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return intent
        }

        /**
         * Clears the task so that Back from the login screen cannot return to screens of a
         * previous session.
         */
        fun createLoginIntent(activity: BaseActivity?): Intent {
            val intent = Intent(activity, LoginLandingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return intent
        }

        /**
         * Puts every flag in as an int extra. readIntentExtras applies them only when all seven
         * required keys are present, and this method always sets those seven.
         */
        fun start(
            context: Context,
            loginType: Int,
            toShowAlternateOptions: Int,
            isRetryViaCallEnabled: Int,
            isMobileVerificationRequired: Int,
            isParentLoginAvailable: Int,
            countryCode: String?,
            otpMandate: Int,
            guestLoginEnabled: Int,
            singleImageEnabled: Int,
            userDetailsResponse: String?,
            orgDetailsResponse: String?,
            homeTabsResponse: String?
        ) {
            val intent = Intent(context, LoginLandingActivity::class.java)
            intent.putExtra("param_login_type", loginType)
            intent.putExtra("param_to_show_alternate_options", toShowAlternateOptions)
            intent.putExtra("param_is_retry_via_call_enabled", isRetryViaCallEnabled)
            intent.putExtra("param_is_mobile_verification_required", isMobileVerificationRequired)
            intent.putExtra("param_is_parent_login_available", isParentLoginAvailable)
            intent.putExtra("param_otp_mandate", otpMandate)
            intent.putExtra("param_guest_login_enabled", guestLoginEnabled)
            intent.putExtra("param_single_image_enabled", singleImageEnabled)
            intent.putExtra("param_is_from_splash_launch", true)
            // The cached response strings are attached only when they are non-blank.
            // navigateToHome forwards each one to the home activity only if its key exists.
            if (userDetailsResponse.hasText()) {
                intent.putExtra("PARAM_IS_USER_DETAILS_RESPONSE", userDetailsResponse)
            }
            if (orgDetailsResponse.hasText()) {
                intent.putExtra("PARAM_IS_ORG_DETAILS_RESPONSE", orgDetailsResponse)
            }
            if (homeTabsResponse.hasText()) {
                intent.putExtra("PARAM_IS_HOME_TABS_RESPONSE", homeTabsResponse)
            }
            // A blank or null country code is replaced by "IN". loadOrgSettings later overwrites
            // the countryCode field from org settings whenever those are cached.
            if (countryCode.hasText()) {
                intent.putExtra("param_country_code", countryCode)
            } else {
                intent.putExtra("param_country_code", "IN")
            }
            context.startActivity(intent)
        }
    }

    /**
     * Maps a batch tab path segment to a section number, where the first constant whose value
     * contains the segment wins. The check is a substring test on the constant, so an empty
     * segment matches OVERVIEW and yields "1". Unmatched text also yields "1".
     */
    private fun mapCourseSection(batchTab: String): String {
        return when {
            AppConstants.BatchTab.OVERVIEW.value.contains(batchTab) -> "1"
            AppConstants.BatchTab.CONTENT.value.contains(batchTab) -> "2"
            AppConstants.BatchTab.LIVE.value.contains(batchTab) -> "3"
            AppConstants.BatchTab.ANNOUNCEMENTS.value.contains(batchTab) -> "4"
            AppConstants.BatchTab.UPDATES.value.contains(batchTab) -> "5"
            else -> "1"
        }
    }

    private val isWhatsAppAvailable: Boolean
        get() = isWhatsAppAvailableLazy.value

    /**
     * Builds a store link from a string resource followed by the package name. The link is opened
     * only when some installed app can handle it; otherwise nothing happens.
     */
    private fun openPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${getString(R.string.app_link_header)}${packageName}"))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Builds the Truecaller scope and its callbacks. Failures and verification requests are logged
     * to analytics with the partner key and error code. A shared profile is passed to the
     * presenter together with the current loginType.
     */
    private fun createTruecallerScope(): TruecallerSdkScope {
        truecallerPartnerKey = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
            .getString("com.truecaller.android.sdk.PartnerKey")
        val scope = TruecallerSdkScope.Builder(this, object : ITrueCallback {
            override fun onFailureProfileShared(trueError: TrueError) {
                val params = HashMap<String, Any>()
                truecallerPartnerKey?.let { params["partner_key"] = it }
                params["error_code"] = trueError.errorType
                Analytics.trackEvent("truecaller_failure", params, this@LoginLandingActivity)
                // Error types 2, 13 and 14 are only logged to analytics. Every other failure type
                // shows the same Truecaller error message.
                if (trueError.errorType != 2 && trueError.errorType != 13 && trueError.errorType != 14) {
                    if (trueError.errorType == 3) {
                        showError(getString(R.string.truecaller_error).toString())
                    } else {
                        showError(getString(R.string.truecaller_error).toString())
                    }
                }
            }

            override fun onSuccessProfileShared(trueProfile: TrueProfile) {
                val params = HashMap<String, Any>()
                truecallerPartnerKey?.let { params["partner_key"] = it }
                Analytics.trackEvent("truecaller_success", params, this@LoginLandingActivity)
                // This first access builds the LoginPresenter. The presenter receives the current
                // loginType, not the value it had when the scope was built.
                otpCallbacksLazy.value.onOTPSubmit(channelType = loginType, trueProfile = trueProfile)
            }

            // Treated as a failure: it is logged under the same failure event and shows the
            // generic Truecaller error. The error code is attached only when an error object is
            // supplied.
            override fun onVerificationRequired(trueError: TrueError?) {
                val params = HashMap<String, Any>()
                truecallerPartnerKey?.let { params["partner_key"] = it }
                trueError?.let { params["error_code"] = it.errorType }
                Analytics.trackEvent("truecaller_failure", params, this@LoginLandingActivity)
                showError(getString(R.string.truecaller_error).toString())
            }
        }).consentMode(4)
            .loginTextPrefix(0)
            .loginTextSuffix(0)
            .ctaTextPrefix(0)
            .buttonShapeOptions(1024)
            .footerType(256)
            .consentTitleOption(0)
            .sdkOptions(16)
            .build()
        return scope
    }

    /**
     * Overwrites the launch-extra values with the cached org settings. Because setupScreen calls
     * this after readIntentExtras, the org settings win. When nothing is cached, the fields keep
     * their earlier values.
     */
    private fun loadOrgSettings() {
        val orgSettingsResponse = viewModel.getSession().getOrgSettingsResponse()
        orgSettingsResponse?.data?.let { data ->
            showAlternateOptions = data.toShowAlternateOption
            countryCode = data.countryISO ?: ""
            data.isMobileVerificationRequired
            data.isRetryViaCallEnabled
            data.isParentLoginAvailable
            loginType = data.loginType
            guestLoginEnabled = data.guestLoginEnabled
            truecallerEnabled = data.isTruecallerEnabled
            renderOtplessUi = data.renderUIForOTPLess
        }
    }

    /**
     * Prefers the primary identifier. When the primary is blank, it takes the secondary identifier
     * as-is, which may itself be blank or null.
     */
    private fun loadSavedIdentifier() {
        savedIdentifier = if (viewModel.getSession().getPrimaryIdentifier().hasText()) {
            viewModel.getSession().getPrimaryIdentifier()
        } else {
            viewModel.getSession().getSecondaryIdentifier()
        }
    }

    /**
     * True only while the "login another account" flow has not started and the session holds a
     * non-blank primary or secondary identifier.
     */
    private fun hasSavedIdentifier() =
        !isNewLoginFlow &&
            (viewModel.getSession().getPrimaryIdentifier().hasText() ||
                viewModel.getSession().getSecondaryIdentifier().hasText())

    /**
     * The extras are applied all-or-nothing: if any of the seven required keys is missing, none of
     * them are read. The single-image flag is not among the required keys and defaults to NO.
     */
    private fun readIntentExtras() {
        if (intent.hasExtra("param_login_type") &&
            intent.hasExtra("param_to_show_alternate_options") &&
            intent.hasExtra("param_is_retry_via_call_enabled") &&
            intent.hasExtra("param_is_mobile_verification_required") &&
            intent.hasExtra("param_is_parent_login_available") &&
            intent.hasExtra("param_country_code") &&
            intent.hasExtra("param_guest_login_enabled")
        ) {
            loginType = intent.getIntExtra("param_login_type", 0)
            showAlternateOptions = intent.getIntExtra("param_to_show_alternate_options", AppConstants.TriState.YES.value)
            intent.getIntExtra("param_is_retry_via_call_enabled", AppConstants.TriState.YES.value)
            intent.getIntExtra("param_is_mobile_verification_required", AppConstants.TriState.YES.value)
            intent.getIntExtra("param_is_parent_login_available", AppConstants.TriState.YES.value)
            guestLoginEnabled = intent.getIntExtra("param_guest_login_enabled", AppConstants.TriState.NO.value)
            singleImageEnabled = intent.getIntExtra("param_single_image_enabled", AppConstants.TriState.NO.value)
            intent.getStringExtra("param_country_code")
            intent.getBooleanExtra("param_is_from_splash_launch", false)
        }
        // Runs whether or not the extras were present. It takes only the primary identifier;
        // loadSavedIdentifier later adds the fallback to the secondary one.
        savedIdentifier = viewModel.getSession().getPrimaryIdentifier()
    }

    /**
     * Wires up three observers. Org settings trigger update handling, the login result routes to
     * home, and a tabs success builds the screen. All three are tied to this activity's lifecycle.
     */
    private fun observeViewModel() {
        viewModel.orgSettingsLiveData.observe(this) { event ->
            if (event.isSuccess) {
                // Only a successful event whose data is a non-null ForceUpdate reaches
                // handleForceUpdate. Any other success is ignored.
                val update = event.data as ForceUpdateModel.ForceUpdate?
                if (update != null) {
                    handleForceUpdate(update)
                }
            }
        }

        // Receives the result of continueAsGuest. On success, navigateToHome routes by role, and
        // it does nothing if the session is still logged out.
        viewModel.userLoginLiveData.observe(this) { response ->
            when (response.status) {
                ResourceStatus.LOADING -> showLoading()

                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(response.error?.localizedMessage)
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    navigateToHome()
                }

                else -> Unit
            }
        }

        viewModel.tabsLiveData.observe(this) { response ->
            when (response.status) {
                ResourceStatus.LOADING -> showLoading()

                ResourceStatus.ERROR -> {
                    hideLoading()
                    onError(response.error?.localizedMessage)
                }

                // On a tabs success, the whole screen is rebuilt through setupScreen and then the
                // hero area is chosen, with the same single-image or carousel logic that onCreate
                // uses.
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    setupScreen()
                    if (singleImageEnabled.isFlagOn()) {
                        binding.layoutSingleImage.visibility = View.VISIBLE
                        // The login text is shown only when the org settings also enable single
                        // image. If the settings or their data are missing, the value is null,
                        // which is passed to toVisibility.
                        val singleImage = viewModel.getSession().getOrgSettingsResponse()?.data
                            ?.let { it.isSingleImageEnabled.isFlagOn() }
                        binding.tvLoginText.visibility = singleImage.toVisibility()
                        val loginText = viewModel.getSession().getOrgSettingsResponse()?.data?.loginText
                        binding.tvLoginText.text = loginText
                    } else {
                        setupViewPager()
                    }
                }

                else -> Unit
            }
        }
    }

    /**
     * Called from every setupScreen run. Each call replaces the previous listener on each view
     * rather than adding another one.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setClickListeners() {
        // Tapping the entry area does not start typing. It opens the login/registration deeplink
        // screen with the saved identifier, or with the login type when none is saved.
        binding.layoutLoginInput.setOnClickListener {
            openDeeplinkLogin(savedIdentifier, loginType)
        }

        val quickLogin = binding.layoutQuickLogin
        // Switches from the quick-login panel back to the regular form and at once opens the
        // system phone or email hint picker for the current login type.
        quickLogin.btnOtherOptions.setOnClickListener {
            binding.layoutLoginForm.visibility = View.VISIBLE
            quickLogin.root.visibility = View.GONE
            requestPhoneHint(loginType)
        }

        quickLogin.btnTruecaller.setOnClickListener {
            // The result comes back through onActivityResult with request code 100, and from there
            // to the callbacks built in createTruecallerScope.
            TruecallerSDK.getInstance().getUserProfile(this)
        }

        quickLogin.btnOtpless.setOnClickListener {
            // The result reaches onOtplessResult through the callback set in onCreate, or through
            // verifyIntent when the redirect arrives as an intent.
            OtplessManager.startLogin(this, Uri.parse(getString(R.string.otpless_url)))
        }

        // Guest entry is attempted even if the analytics call throws, since that failure is only
        // logged. Nothing happens when getGuestOrgId returns null.
        binding.tvExploreAsGuest.setOnClickListener {
            try {
                val params = HashMap<String, Any>()
                params["screen_name"] = "login_screen"
                Analytics.trackEvent("guest_exploreasguest_click", params, this)
            } catch (e: Exception) {
                ActivityUtils.logException(e)
            }
            getGuestOrgId()?.let {
                viewModel.continueAsGuest(it)
            }
        }

        // Forgets the saved account for this screen. The flag makes hasSavedIdentifier false, so
        // the visibility refresh hides the continue button and shows the entry field, and the
        // fields are reset for the current login type.
        binding.tvLoginAnotherAccount.setOnClickListener {
            savedIdentifier = ""
            isNewLoginFlow = true
            updateButtonVisibility()
            binding.tvTitle.text = getString(R.string.login_or_signup)
            updateLoginFields(loginType)
        }

        binding.btnContinueSaved.setOnClickListener {
            // Same target as tapping the entry area, but tagged with a different source value so
            // the next screen can tell the two apart.
            openDeeplinkLogin(savedIdentifier, loginType, "continue_with_prefilled")
        }

        binding.etLoginInput.setOnClickListener {
            // Forwards field taps to the container so that both paths open the deeplink login
            // screen.
            binding.layoutLoginInput.callOnClick()
        }

        binding.ivSettings.setOnClickListener {
        }
    }

    /**
     * Builds the deeplink to the login/registration screen. paramTwo carries the identifier when
     * there is one; otherwise it carries the login type as text, for example "0" for phone. A
     * pending trial-class request is passed along as JSON with a marker in paramFour.
     */
    private fun openDeeplinkLogin(
        savedIdentifier: String?,
        loginType: Int,
        source: String = "level_1"
    ) {
        val model = DeeplinkModel()
        model.screen = "UTIL_LOGIN_REGISTRATION"
        model.paramOne = source
        if (savedIdentifier.hasText()) {
            model.paramTwo = savedIdentifier
        } else {
            model.paramTwo = loginType.toString()
        }
        if (intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            val trialClassRequest = intent.getParcelableExtra<Parcelable>("OPEN_TRIAL_CLASS_REQUEST")
            model.paramThree = Gson().toJson(trialClassRequest)
            model.paramFour = "IS_TRIAL_CLASS_LINK_FLOW"
        }

        DeeplinkNavigator.navigate(this, model)
    }

    /**
     * Re-initialises the SDK with the stored scope on every call, then asks whether it is usable.
     * The SDK is never touched unless the flag equals TriState.YES exactly.
     */
    private fun isTruecallerAvailable(): Boolean =
        if (truecallerEnabled == AppConstants.TriState.YES.value) {
            TruecallerSDK.init(trueScope)
            TruecallerSDK.getInstance().isUsable
        } else {
            false
        }

    /**
     * Opens the Google credential hint picker, showing phone numbers for login type 0 and Google
     * account emails otherwise. The result returns to onActivityResult with request code 200.
     */
    private fun requestPhoneHint(loginType: Int) {
        val requestBuilder = HintRequest.Builder()
            .setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build())
        if (loginType == 0) {
            requestBuilder.setPhoneNumberIdentifierSupported(true)
        } else {
            requestBuilder.setEmailAddressIdentifierSupported(true)
            requestBuilder.setAccountTypes(IdentityProviders.GOOGLE)
        }
        val hintRequest = requestBuilder.build()
        val intent = credentialsClient?.let {
            Auth.CredentialsApi.getHintPickerIntent(it, hintRequest)
        }
        if (intent != null) {
            try {
                startIntentSenderForResult(intent.intentSender, 200, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Dispatches by request code: 100 goes to the Truecaller SDK, 70 is the immediate update flow,
     * and 200 is the hint picker. Code 69, used for flexible updates, is not handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            TruecallerSDK.init(trueScope)
            TruecallerSDK.getInstance().onActivityResultObtained(this, requestCode, resultCode, data)
        }
        // If an immediate update ends without RESULT_OK, the forced check starts again, so the
        // update prompt returns until the update succeeds.
        if (requestCode == 70 && resultCode != RESULT_OK) {
            checkAppUpdate(true)
        }
        if (requestCode == 200 && resultCode == RESULT_OK) {
            val credential = data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
            if (credential != null) {
                if (loginType == 0) {
                    // Strips prefixes before validation. With countryCode "91": "09876543210"
                    // loses its leading zero; "919876543210" (12 chars, starts with "91") loses
                    // two characters; "+919876543210" loses three. Each cut has a fixed length.
                    var rawNumber = credential.id
                    if (rawNumber.hasText()) {
                        rawNumber = when {
                            rawNumber.startsWith("0") -> rawNumber.substring(1)
                            countryCode.isNotEmpty() && rawNumber.length > 10 && rawNumber.startsWith(countryCode) -> rawNumber.substring(2)
                            rawNumber.startsWith("+$countryCode") -> rawNumber.substring(3)
                            else -> rawNumber
                        }
                        // The pattern comes from the org settings and may be null. The number is
                        // kept only when matchesRegex accepts it; otherwise enteredInput keeps its
                        // earlier value.
                        val regex = viewModel.getSession().getOrgSettingsResponse()
                            ?.data
                            ?.mobileRegex
                            ?.toRegex()
                        if (rawNumber.matchesRegex(regex)) {
                            enteredInput = rawNumber
                        }
                    }
                } else if (ViewUtils.isValidEmail(credential.id)) {
                    enteredInput = credential.id
                }
            }
            // Runs for every RESULT_OK from the picker, even when no usable credential was
            // extracted, so submit may see a null or earlier enteredInput.
            submit()
        }
    }

    /**
     * Validates against the field loginType: 1 means email, anything else means phone. A valid
     * value opens the deeplink login with it as the identifier; an invalid one only shows a toast.
     */
    private fun submit() {
        val value = enteredInput?.trim() ?: " "
        if (loginType == 1) {
            if (ViewUtils.isValidEmail(value)) {
                openDeeplinkLogin(value, loginType)
            } else {
                showToast(getString(R.string.check_entered_email))
            }
        } else if (isValidPhone(value)) {
            openDeeplinkLogin(value, loginType)
        } else {
            showToast(getString(R.string.check_entered_number))
        }
    }

    /**
     * Acts only when the server sets toUpdate to YES. Before Lollipop, or when in-app update is
     * disabled, a dialog appears if versionName differs from the fixed version string; otherwise
     * the Play in-app flow runs. Either way, the global check flag is cleared so onResume stops
     * requesting.
     */
    private fun handleForceUpdate(update: ForceUpdateModel.ForceUpdate) {
        if (update.toUpdate == AppConstants.TriState.YES.value) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (isVersionDifferent("1.4.83.8", update.versionName)) {
                    showForceUpdateDialog(update)
                }
            } else if (update.isEnableInAppUpdate) {
                try {
                    checkAppUpdate(update.isForceUpdate)
                } catch (e: Exception) {
                    ActivityUtils.logException(e)
                }
            } else if (isVersionDifferent("1.4.83.8", update.versionName)) {
                showForceUpdateDialog(update)
            }
        }
        ValmeraApplication.checkForceUpdate = false
    }

    /**
     * Replaces any existing update manager, unregistering the listener first so that no stale
     * manager keeps a callback. Forced updates use IMMEDIATE with code 70 and turn off app
     * interruptions; optional ones use FLEXIBLE with code 69 and listen for download completion.
     */
    private fun checkAppUpdate(isForceUpdate: Boolean) {
        try {
            appUpdateManager?.unregisterListener(installStateListener)
            appUpdateManager = AppUpdateManagerFactory.create(this)
            if (!isForceUpdate) {
                appUpdateManager?.registerListener(installStateListener)
            }
            val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
            appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
                val updateType = if (isForceUpdate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
                // The flow starts only when an update is available and the chosen type is allowed;
                // otherwise the check ends silently.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(updateType)
                ) {
                    try {
                        if (isForceUpdate) {
                            (application as ValmeraApplication).interruptionsEnabled = false
                        }
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            updateType,
                            this@LoginLandingActivity,
                            if (isForceUpdate) 70 else 69
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        ActivityUtils.logException(e)
                    }
                }
            }
        } catch (e: Exception) {
            ActivityUtils.logException(e)
        }
    }

    /**
     * Creates a manager if needed and unregisters the listener so the prompt is not shown again.
     * "Restart" calls completeUpdate, which installs the downloaded update and restarts the app.
     */
    private fun showInstallCompleteDialog() {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
        }
        try {
            appUpdateManager?.unregisterListener(installStateListener)
            val dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_downloaded))
                .setMessage(getString(R.string.please_restart_app_to_update))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.restart)) { _, _ ->
                    appUpdateManager?.completeUpdate()
                }
                .setNegativeButton(getString(R.string.cancel)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .create()
            dialog.show()
        } catch (e: Exception) {
            ActivityUtils.logException(e)
        }
    }

    /**
     * Uses the server's title and message. A forced update cannot be cancelled with Back or an
     * outside tap, so the update button, which opens the store listing, is the only way out.
     */
    private fun showForceUpdateDialog(forceUpdate: ForceUpdateModel.ForceUpdate) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(forceUpdate.title)
            .setMessage(forceUpdate.message)
            .setCancelable(!forceUpdate.isForceUpdate)
            .setPositiveButton(getString(R.string.update)) { _, _ -> openPlayStore() }
            .create()
        dialog.show()
    }

    /**
     * With a saved identifier, shows the continue button and "login another account" and hides the
     * entry field; without one, the reverse. The secondary-actions container is made visible when
     * either child is visible, and it is hidden only when guest login is off and there is no saved
     * identifier.
     */
    private fun updateButtonVisibility() {
        binding.btnContinueSaved.visibility = hasSavedIdentifier().toVisibility()
        binding.layoutLoginInput.visibility = (!hasSavedIdentifier()).toVisibility()
        binding.tvLoginAnotherAccount.visibility = hasSavedIdentifier().toVisibility()
        if (guestLoginEnabled.isFlagOn()) {
            showGuestButton = !hasSavedIdentifier()
        } else if (savedIdentifier.isNullOrEmpty()) {
            binding.layoutSecondaryActions.visibility = View.GONE
            showGuestButton = false
        }
        binding.tvExploreAsGuest.visibility = showGuestButton.toVisibility()
        if (binding.tvExploreAsGuest.visibility == View.VISIBLE ||
            binding.tvLoginAnotherAccount.visibility == View.VISIBLE
        ) {
            binding.layoutSecondaryActions.visibility = View.VISIBLE
        }
        binding.ivSettings.visibility = FeatureToggle.isEnabled(application).toVisibility()
    }

    /**
     * Loads settings before wiring listeners and visibility, since both read loginType and the
     * flags. A logged-in user on a non-link launch goes straight home. For app links, the routing
     * below runs instead.
     */
    private fun setupScreen() {
        loadOrgSettings()
        setClickListeners()
        updateButtonVisibility()
        if (viewModel.isLoggedIn()) {
            if (intent?.action != Intent.ACTION_VIEW) {
                navigateToHome()
            }
        } else {
            viewModel.setTabs(AppConfig.environment())
        }
        // Fills the continue button. Emails are shown whole, while anything else is cut to its
        // last 10 characters, so "+919876543210" shows as "9876543210". A user name, if present,
        // replaces the title with a greeting.
        if (hasSavedIdentifier()) {
            loadSavedIdentifier()
            if (savedIdentifier.hasText()) {
                if (ViewUtils.isValidEmail(savedIdentifier!!)) {
                    binding.btnContinueSaved.text = String.format(
                        getString(R.string.continue_with_lastSavedNumberOrEmail),
                        savedIdentifier
                    )
                } else {
                    binding.btnContinueSaved.text = String.format(
                        getString(R.string.continue_with_lastSavedNumberOrEmail),
                        savedIdentifier?.takeLast(10)
                    )
                }
            } else {
                binding.btnContinueSaved.text = String.format(
                    getString(R.string.continue_with_lastSavedNumberOrEmail),
                    savedIdentifier?.takeLast(10)
                )
            }
            viewModel.getSession().getUserName()?.let { userName ->
                binding.tvTitle.text = getString(R.string.hello_user, userName)
            }
            binding.tvLoginHint.text = getString(R.string.glad_to_have_you_back_login_to_continue)
        } else {
            updateLoginFields(loginType)
        }
        if (intent.hasExtra("PARAM_SNACK_BAR")) {
            showSnackbar()
        }
        // An exit intent from createExitIntent ends the activity here, before any link routing.
        if (intent != null && intent.getIntExtra("PARAM_EXIT_APP", 0) == 1) {
            finish()
            return
        }
        // Routes app links by the path segments after the first one, grouped by count: five or
        // more segments for batch and material, three or four for most targets, and two or fewer
        // for plain tab names. Most branches write extras into this intent and then call
        // navigateToHome, which copies them onward.
        if (intent != null && intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                val pathSegments = intent?.data?.pathSegments
                // For example, a path with segments [x, batch, B1, live, V9] opens the batches tab
                // with batch B1, tab "live" and video V9.
                if (pathSegments != null && pathSegments.size > 4) {
                    val segment = pathSegments[1]
                    if (segment == "batch") {
                        intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                        intent.putExtra("PARAM_BATCH_CODE", pathSegments[2])
                        intent.putExtra("PARAM_BATCH_TAB_NAME", pathSegments[3])
                        intent.putExtra("PARAM_VIDEO_ID", pathSegments[4])
                        navigateToHome()
                        return
                    }
                    if (segment == "material") {
                        intent.putExtra("PARAM_ACTIVITY_NAME", "SCREEN_MATERIAL")
                        intent.putExtra("PARAM_TAB_NAME", pathSegments[2])
                        intent.putExtra("PARAM_VIDEO_ID", pathSegments[3])
                        navigateToHome()
                        return
                    }
                } else if (pathSegments != null && pathSegments.size > 2) {
                    if (pathSegments.size > 3 && pathSegments[1] == "lc") {
                        openTrialClassLink(pathSegments)
                    }
                    // A batch request is recorded only when the code is non-empty, but navigation
                    // happens either way.
                    if (pathSegments[1] == "br") {
                        println(pathSegments)
                        val batchCode = pathSegments[2]
                        if (!TextUtils.isEmpty(batchCode)) {
                            intent.putExtra("OPEN_BATCH_REQUEST", batchCode)
                        }
                        navigateToHome()
                        return
                    }
                    if (pathSegments[1] == "store") {
                        intent.putExtra("PARAM_TAB_NAME", "SCREEN_STORE")
                        val productId = pathSegments[2]
                        intent.putExtra("PARAM_TAB_ID", productId)
                        intent.putExtra("LAST_FUNNEL_ACTION", "onAppLink")
                        navigateToHome()
                        return
                    }
                    // The third segment is Base64 text, decoded with default flags as UTF-8, and a
                    // non-empty result opens the in-app browser. Invalid Base64 throws, and the
                    // catch below sends the user home.
                    if (pathSegments[1] == "browser") {
                        val decoded = String(Base64.decode(pathSegments[2], 0), Charsets.UTF_8)
                        if (!TextUtils.isEmpty(decoded)) {
                            val model = DeeplinkModel()
                            model.screen = "UTIL_BROWSER"
                            model.paramOne = decoded
                            DeeplinkNavigator.navigate(this, model, null)
                            finish()
                            return
                        }
                    }
                    // This branch tests the third segment, not the second. Tutors only close the
                    // screen, with no navigation, while other roles go home.
                    if (pathSegments[2] == "chat") {
                        if (viewModel.isTutor()) {
                            if (pathSegments.size > 3) {
                                finish()
                                return
                            }
                            finish()
                            return
                        }
                        navigateToHome()
                        return
                    }
                    // Only logged-in users are routed here. Tutors with marketing access get the
                    // marketing screen with the category query parameter, and everyone else goes
                    // home.
                    if (pathSegments[1] == "grow" && pathSegments[2] == "videos") {
                        if (viewModel.isLoggedIn()) {
                            if (viewModel.isTutor() && viewModel.hasMarketingAccess()) {
                                val model = DeeplinkModel()
                                model.screen = "SCREEN_MARKETING_COLLATERAL"
                                model.paramOne = "1"
                                val churnedRequest = intent?.data?.getQueryParameter("category")
                                model.paramTwo = churnedRequest
                                DeeplinkNavigator.navigate(this, model)
                                finish()
                                return
                            }
                            navigateToHome()
                            return
                        }
                    }
                    if (pathSegments[1] == "conversation") {
                        val model = DeeplinkModel()
                        model.screen = "CHAT_DETAILS"
                        model.paramFour = pathSegments[2]
                        model.paramSource = "PARAM_IS_FROM_ON_APP_LINK"
                        DeeplinkNavigator.navigate(this, model, null)
                        finish()
                        return
                    }
                    val segment = pathSegments[1]
                    // Users who are neither student nor tutor just go home. Otherwise the course
                    // opens, and an optional fourth segment is both mapped to a section number and
                    // passed raw as PARAM_TAB.
                    if (segment == "oc") {
                        if (!viewModel.isStudent() && !viewModel.isTutor()) {
                            navigateToHome()
                            return
                        }
                        val courseId = pathSegments[2]
                        val model = DeeplinkModel()
                        model.screen = "COURSE_DETAILS"
                        model.paramOne = courseId
                        model.paramSource = "onAppLink"
                        model.paramFive = if (pathSegments.size > 3) mapCourseSection(pathSegments[3]) else "1"
                        val courseIntent = DeeplinkNavigator.buildIntent(this, model)
                        if (pathSegments.size > 3) {
                            courseIntent?.putExtra("PARAM_TAB", pathSegments[3])
                        }
                        startActivity(courseIntent)
                        finish()
                        return
                    }
                    if (segment == "content" && pathSegments.size > 3) {
                        val model = DeeplinkModel()
                        model.screen = "CONTENT_DETAILS"
                        model.paramOne = pathSegments[2]
                        model.paramTwo = pathSegments[3]
                        DeeplinkNavigator.navigate(this, model)
                        finish()
                        return
                    }
                } else {
                    // With one or no segments there is nothing to route, so the user goes home.
                    // With exactly two, the second names a tab or action.
                    if (pathSegments == null || pathSegments.size <= 1) {
                        navigateToHome()
                        return
                    }
                    val deepLink = pathSegments[1]
                    if (!TextUtils.isEmpty(deepLink)) {
                        // Most names only set the home tab and fall through to navigateToHome
                        // after the when. Role-gated names open their screen and return; when the
                        // role check fails, they fall through to a plain home navigation.
                        when (deepLink) {
                            "batches", "batch" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_BATCHES")
                            "report", "reports" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_REPORTS")
                            "grow" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_GROW")
                            "chat", "chats" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_CHATS")
                            "home" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_HOME")
                            "cwt" -> viewModel.setCwtMode(true)
                            "timetable" -> intent.putExtra("PARAM_TAB_NAME", "SCREEN_TIMETABLE")
                            "store" -> {
                                intent.putExtra("PARAM_TAB_NAME", "SCREEN_STORE")
                                intent.putExtra("LAST_FUNNEL_ACTION", "onAppLink")
                            }
                            "faq" -> {
                                if (viewModel.isTutor() || viewModel.isStudent()) {
                                    val model = DeeplinkModel()
                                    model.screen = "SCREEN_HOW"
                                    DeeplinkNavigator.navigate(this, model)
                                    finish()
                                    return
                                }
                            }
                            "help" -> {
                                if (viewModel.isTutor()) {
                                    finish()
                                    return
                                }
                            }
                            "chat_br" -> {
                                if (viewModel.isLoggedIn()) {
                                    if (viewModel.isTutor()) {
                                        val model = DeeplinkModel()
                                        model.screen = "SCREEN_START_BROADCAST"
                                        DeeplinkNavigator.navigate(this, model)
                                        finish()
                                        return
                                    } else {
                                        navigateToHome()
                                        return
                                    }
                                }
                            }
                            "create_coupon" -> {
                                if (viewModel.isTutor()) {
                                    val model = DeeplinkModel()
                                    model.screen = "COUPON_CREATE"
                                    DeeplinkNavigator.navigate(this, model, null)
                                    finish()
                                    return
                                }
                            }
                            "posters" -> {
                                if (viewModel.isTutor() && viewModel.hasMarketingAccess()) {
                                    val model = DeeplinkModel()
                                    model.screen = "SCREEN_MARKETING_COLLATERAL"
                                    model.paramOne = "0"
                                    val categoryId = intent?.data?.getQueryParameter("categoryId")
                                    model.paramTwo = categoryId
                                    DeeplinkNavigator.navigate(this, model)
                                    finish()
                                    return
                                }
                            }
                        }
                        navigateToHome()
                    }
                }
            } catch (e: Exception) {
                ActivityUtils.logException(e)
                navigateToHome()
            }
            // A fallback for links that matched nothing. If a branch already finished the
            // activity, this is skipped, and for logged-out users navigateToHome returns without
            // effect.
            if (!isFinishing) {
                navigateToHome()
            }
        }
    }

    /**
     * Does nothing while logged out. Otherwise it stores the access token, picks the home activity
     * by role (student, then parent, then tutor home as the default), copies selected extras from
     * this intent, and finishes.
     */
    private fun navigateToHome() {
        if (!viewModel.isLoggedIn()) return
        try {
            val accessToken = viewModel.getSession().getAccessToken()
            if (accessToken != null) {
                DeeplinkNavigator.storeToken(accessToken)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val intent = when {
            viewModel.isStudent() -> {
                viewModel.trackEvent(AnalyticsEvent.APP_LAUNCH.eventId, null, null, null, null)
                val studentIntent = Intent(this, StudentHomeActivity::class.java)
                if (viewModel.shouldOpenChats()) {
                    studentIntent.putExtra("IS_CHAT_WITH_TUTOR_FLOW", true)
                    // This writes into this activity's own intent, and it must happen before
                    // PARAM_TAB_NAME is copied below, or the chats tab would be lost.
                    this.intent.putExtra("PARAM_TAB_NAME", "SCREEN_CHATS")
                }
                studentIntent
            }
            viewModel.isParent() -> {
                openParentHome()
                return
            }
            else -> Intent(this, HomeActivity::class.java)
        }
        if (this.intent.hasExtra("PARAM_TAB_ID")) {
            intent.putExtra("PARAM_TAB_ID", this.intent.getStringExtra("PARAM_TAB_ID"))
        }
        if (this.intent.hasExtra("LAST_FUNNEL_ACTION")) {
            intent.putExtra("LAST_FUNNEL_ACTION", this.intent.getStringExtra("LAST_FUNNEL_ACTION"))
        }
        // Copied even when absent, in which case the extra is null. The home activity then
        // receives a null tab name.
        intent.putExtra("PARAM_TAB_NAME", this.intent.getStringExtra("PARAM_TAB_NAME"))
        if (this.intent.hasExtra("PARAM_BATCH_CODE")) {
            intent.putExtra("PARAM_BATCH_CODE", this.intent.getStringExtra("PARAM_BATCH_CODE"))
        }
        if (this.intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            intent.putExtra("OPEN_TRIAL_CLASS_REQUEST", this.intent.getParcelableExtra<Parcelable>("OPEN_TRIAL_CLASS_REQUEST"))
        }
        if (this.intent.hasExtra("PARAM_BATCH_TAB_NAME")) {
            intent.putExtra("PARAM_BATCH_TAB_NAME", this.intent.getStringExtra("PARAM_BATCH_TAB_NAME"))
        }
        if (this.intent.hasExtra("PARAM_SURVEY_HASH")) {
            intent.putExtra("PARAM_SURVEY_HASH", this.intent.getStringExtra("PARAM_SURVEY_HASH"))
        }
        if (this.intent.hasExtra("PARAM_ACTIVITY_NAME")) {
            intent.putExtra("PARAM_ACTIVITY_NAME", this.intent.getStringExtra("PARAM_ACTIVITY_NAME"))
        }
        if (this.intent.hasExtra("PARAM_VIDEO_ID")) {
            intent.putExtra("PARAM_VIDEO_ID", this.intent.getStringExtra("PARAM_VIDEO_ID"))
        }
        if (this.intent.hasExtra("OPEN_BATCH_REQUEST")) {
            intent.putExtra("OPEN_BATCH_REQUEST", this.intent.getStringExtra("OPEN_BATCH_REQUEST"))
        }
        if (this.intent.hasExtra("PARAM_IS_USER_DETAILS_RESPONSE")) {
            intent.putExtra("PARAM_IS_USER_DETAILS_RESPONSE", this.intent.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE"))
        }
        if (this.intent.hasExtra("PARAM_IS_ORG_DETAILS_RESPONSE")) {
            intent.putExtra("PARAM_IS_ORG_DETAILS_RESPONSE", this.intent.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE"))
        }
        if (this.intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE")) {
            intent.putExtra("PARAM_IS_HOME_TABS_RESPONSE", this.intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE"))
        }
        // NEW_TASK with CLEAR_TOP, followed by finish, means Back from the home screen does not
        // return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Shows the onboarding carousel: three pages with a custom transformer. Overscroll is turned
     * off on ViewPager2's inner RecyclerView, and the tab indicator is linked with an empty
     * configurator before auto-scroll starts.
     */
    private fun setupViewPager() {
        binding.viewPager.visibility = View.VISIBLE
        val viewPager = binding.viewPager
        pagerAdapter = OnboardingPagerAdapter(this)
        viewPager.adapter = pagerAdapter
        viewPager.setPageTransformer(ViewPagerTransformer())
        (viewPager.getChildAt(0) as? RecyclerView)?.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { _, _ -> }.attach()
        scheduleAutoScroll()
    }

    /**
     * Each call posts one more run of the auto-scroll task, 3000 ms later.
     */
    private fun scheduleAutoScroll() {
        binding.viewPager.postDelayed(autoScrollTask, 3000L)
    }

    /**
     * Wraps around the pages: with three pages the order is 0, 1, 2, 0. The index of the last page
     * comes from the adapter set in setupViewPager.
     */
    private fun scrollToNextPage() {
        val lastIndex = pagerAdapter?.let { it.itemCount - 1 }
        if (binding.viewPager.currentItem < lastIndex!!) {
            binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1, true)
        } else {
            binding.viewPager.setCurrentItem(0, true)
        }
    }

    /**
     * Switches the input between phone mode (country code visible, 10 characters, digits only) and
     * email mode (50 characters, email keyboard), clearing the text each time. When neither
     * Truecaller nor OTPless UI applies, it opens the hint picker using the field loginType rather
     * than the argument.
     */
    internal fun updateLoginFields(loginType: Int) {
        binding.tvCountryCode.visibility = (loginType == 0).toVisibility()
        binding.countryCodeDivider.visibility = (loginType == 0).toVisibility()
        binding.tvCountryCode.text = "+${countryCode}"
        if (loginType == 0) {
            binding.etLoginInput.setText("")
            binding.etLoginInput.filters = arrayOf(InputFilter.LengthFilter(10))
            binding.etLoginInput.inputType = InputType.TYPE_CLASS_PHONE
            binding.etLoginInput.keyListener = DigitsKeyListener.getInstance("0123456789")
            binding.etLoginInput.hint = getString(R.string.label_mobile_number_hint)
            updateHintText(loginType)
        } else {
            updateHintText(loginType)
            binding.etLoginInput.setText("")
            binding.etLoginInput.filters = arrayOf(InputFilter.LengthFilter(50))
            binding.etLoginInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            binding.etLoginInput.hint = getString(R.string.email_id_hint)
        }
        if (!isTruecallerAvailable() && !renderOtplessUi.isFlagOn()) {
            requestPhoneHint(this.loginType)
        }
    }

    /**
     * When alternate options are off, the hint becomes annotated text with a mode-switch span.
     * When they are on, it is plain text and null skips the span step. The movement method lets
     * clickable spans react to taps, and highlight colour 0 hides the tap highlight.
     */
    private fun updateHintText(hintType: Int) {
        val hintText = if (hintType == 0) {
            if (!showAlternateOptions.isFlagOn()) {
                buildPhoneHintText(false)
            } else {
                binding.tvLoginHint.setText(getString(R.string.enter_your_mobile_number))
                null
            }
        } else if (!showAlternateOptions.isFlagOn()) {
            buildPhoneHintText(true)
        } else {
            binding.tvLoginHint.setText(getString(R.string.enter_your_email_address))
            null
        }
        hintText?.let { binding.tvLoginHint.setText(it) }
        binding.tvLoginHint.movementMethod = LinkMovementMethod.getInstance()
        binding.tvLoginHint.highlightColor = 0
    }

    /**
     * The string resource must carry styled markup, since the result is cast to SpannedString.
     * Each annotation with key "click" has its range covered by a LoginModeSwitchSpan, which
     * receives isEmail and this activity.
     */
    private fun buildPhoneHintText(isEmail: Boolean): SpannableStringBuilder {
        val text = getText(
            if (isEmail) {
                R.string.please_enter_your_email_address
            } else {
                R.string.please_enter_your_mobile_number
            }
        ) as SpannedString
        val spannableStringBuilder = SpannableStringBuilder(text)
        text.getSpans(0, text.length, Annotation::class.java)?.forEach {
            if (it.key == "click") {
                spannableStringBuilder.setSpan(
                    LoginModeSwitchSpan(isEmail, this),
                    text.getSpanStart(it),
                    text.getSpanEnd(it),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return spannableStringBuilder
    }

    private fun isVersionDifferent(deployedVersion: String?, mobileVersion: String?): Boolean {
        return !(deployedVersion == mobileVersion)
    }

    /**
     * Needs at least four segments: the third is the id and the fourth the link, packed into
     * TrialLiveClassData in that constructor order. navigateToHome forwards the extra only for a
     * logged-in user.
     */
    private fun openTrialClassLink(pathSegments: List<String>) {
        println(pathSegments)
        val id = pathSegments[2]
        val otherLink = pathSegments[3]
        intent.putExtra("OPEN_TRIAL_CLASS_REQUEST", TrialLiveClassData(otherLink, id))
        navigateToHome()
    }

    /**
     * Forwards a smaller set of extras than the student or tutor path. Tab id, funnel action,
     * survey hash and the cached responses are not passed to the parent home.
     */
    private fun openParentHome() {
        val intent = Intent(this, ParentHomeActivity::class.java)
        intent.putExtra("PARAM_TAB_NAME", this.intent.getStringExtra("PARAM_TAB_NAME"))
        if (this.intent.hasExtra("PARAM_BATCH_CODE")) {
            intent.putExtra("PARAM_BATCH_CODE", this.intent.getStringExtra("PARAM_BATCH_CODE"))
        }
        if (this.intent.hasExtra("PARAM_ACTIVITY_NAME")) {
            intent.putExtra("PARAM_ACTIVITY_NAME", this.intent.getStringExtra("PARAM_ACTIVITY_NAME"))
        }
        if (this.intent.hasExtra("PARAM_VIDEO_ID")) {
            intent.putExtra("PARAM_VIDEO_ID", this.intent.getStringExtra("PARAM_VIDEO_ID"))
        }
        if (this.intent.hasExtra("PARAM_BATCH_TAB_NAME")) {
            intent.putExtra("PARAM_BATCH_TAB_NAME", this.intent.getStringExtra("PARAM_BATCH_TAB_NAME"))
        }
        if (this.intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            intent.putExtra("OPEN_TRIAL_CLASS_REQUEST", this.intent.getParcelableExtra<Parcelable>("OPEN_TRIAL_CLASS_REQUEST"))
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Clears Truecaller state when it is available, then shows a multi-line snackbar that stays
     * until dismissed. Its message is the PARAM_SNACK_BAR extra converted with toString, so a null
     * extra shows as "null".
     */
    private fun showSnackbar() {
        if (isTruecallerAvailable()) {
            TruecallerSDK.clear()
        }
        clearSnackbar()
        val snackBar = Snackbar.make(
            findViewById<View>(android.R.id.content)!!,
            intent.getStringExtra("PARAM_SNACK_BAR").toString(),
            Snackbar.LENGTH_INDEFINITE
        )
        val snackBarTextView = snackBar.view.findViewById<TextView>(R.id.snackbar_text)!!
        snackBarTextView.setSingleLine(false)
        snackBar.setAction(R.string.dismiss) { snackBar.dismiss() }
        snackBar.show()
    }

    /**
     * Null responses, and responses without data, are dropped. Everything else goes to the
     * presenter with the current loginType.
     */
    private fun onOtplessResult(response: OtplessResponse?) {
        if (response != null && response.data != null) {
            otpCallbacksLazy.value.onOTPSubmit(channelType = loginType, otplessResponse = response)
        }
    }

    /**
     * OTPless handles Back first, for example to close its own UI. Only when it declines does the
     * normal Back behaviour run.
     */
    override fun onBackPressed() {
        if (OtplessManager.onBackPressed(this)) {
            return
        }
        super.onBackPressed()
    }

    /**
     * The view model must exist before readIntentExtras, which reads the session. When the user is
     * logged out and no org settings are cached, only the fetch starts here, and building the
     * screen is left to the tabsLiveData observer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, viewModelFactory)[LoginViewModel2::class.java]
        readIntentExtras()
        observeViewModel()
        trueScope = createTruecallerScope()
        TruecallerSDK.init(trueScope)
        OtplessManager.setCallback(this) { onOtplessResult(it) }
        credentialsClient = GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).build()
        if (!viewModel.isLoggedIn() && viewModel.getSession().getOrgSettingsResponse() == null) {
            val deviceId = ValmeraApplication.getDeviceId()
            val timeZone = TimeZone.getDefault().id
            viewModel.fetchOrgSettings(deviceId, timeZone)
        } else {
            setupScreen()
            if (singleImageEnabled.isFlagOn()) {
                binding.layoutSingleImage.visibility = View.VISIBLE
                val singleImage = viewModel.getSession().getOrgSettingsResponse()?.data
                    ?.let { it.isSingleImageEnabled.isFlagOn() }
                binding.tvLoginText.visibility = singleImage.toVisibility()
                val loginText = viewModel.getSession().getOrgSettingsResponse()?.data?.loginText
                binding.tvLoginText.text = loginText
            } else {
                setupViewPager()
            }
        }
        // The quick-login panel is offered only on a launch without an action, to a logged-out
        // user with no pending snackbar, when Truecaller or WhatsApp is usable. Each unavailable
        // button inside it is hidden.
        if (intent.action == null) {
            if (!viewModel.isLoggedIn() &&
                !intent.hasExtra("PARAM_SNACK_BAR") &&
                (isWhatsAppAvailable || isTruecallerAvailable())
            ) {
                binding.layoutLoginForm.visibility = View.GONE
                val quickLogin = binding.layoutQuickLogin
                quickLogin.root.visibility = View.VISIBLE
                if (!isTruecallerAvailable()) {
                    quickLogin.btnTruecaller.visibility = View.GONE
                }
                if (!isWhatsAppAvailable) {
                    quickLogin.btnOtpless.visibility = View.GONE
                }
            }
        }
        // Lets OTPless finish a login whose redirect arrived in the launch intent. Results go to
        // the same handler as the callback.
        OtplessManager.verifyIntent(this, intent) { onOtplessResult(it) }
    }

    /**
     * Stops the carousel loop, drops the install listener and clears Truecaller before the
     * activity is destroyed.
     */
    override fun onDestroy() {
        binding.viewPager.removeCallbacks(autoScrollTask)
        appUpdateManager?.unregisterListener(installStateListener)
        TruecallerSDK.clear()
        super.onDestroy()
    }

    /**
     * setIntent is not called, so getIntent still returns the launch intent. A trial-class link
     * that arrives here is therefore written into that older intent before navigateToHome copies
     * it.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        OtplessManager.verifyIntent(this, intent) { onOtplessResult(it) }
        intent?.data?.let { uri ->
            uri.pathSegments?.let { pathSegments ->
                if (pathSegments.size > 3 &&
                    pathSegments[1] == "lc"
                ) {
                    openTrialClassLink(pathSegments)
                }
            }
        }
    }

    /**
     * On the first resume, an immediate update that is already in progress is resumed with code 70
     * and interruptions disabled, and a finished flexible download triggers the restart prompt.
     * While the global flag is set, the org code and the fixed version are sent to the view model;
     * handleForceUpdate clears that flag.
     */
    override fun onResume() {
        super.onResume()
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            appUpdateManager?.appUpdateInfo?.addOnSuccessListener { info ->
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    (application as ValmeraApplication).interruptionsEnabled = false
                    try {
                        appUpdateManager?.startUpdateFlowForResult(
                            info,
                            AppUpdateType.IMMEDIATE,
                            this@LoginLandingActivity,
                            70
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        ActivityUtils.logException(e)
                    }
                } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    showInstallCompleteDialog()
                }
            }
        }
        if (ValmeraApplication.checkForceUpdate) {
            viewModel.setOrgCode(getString(R.string.valmera_org_code), "1.4.83.8")
        }
    }

    /**
     * Supplies the fixed three onboarding pages, each a LoginPagerFragment created for its
     * position.
     */
    inner class OnboardingPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun createFragment(position: Int): LoginPagerFragment {
            return LoginPagerFragment.newInstance(position)
        }

        override fun getItemCount(): Int {
            return 3
        }
    }
}
