/*
 * Runs a three-page login flow in a view pager: page 0 shows last-login details, page 1 is login
 * or sign-up, and page 2 is OTP entry. onCreate wires the view model and buttons, then loads org
 * settings from saved data or the network, and only then builds the pages. A level string picks
 * the starting page. Delayed posts then hand credentials to the page fragments by index. The
 * fragments call back through the listener methods, which all route through navigateToLevel, while
 * OTP submission goes to the presenter.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import adapters.LoginPagerAdapter
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants
import com.otpless.dto.OtplessResponse
import com.truecaller.android.sdk.TrueProfile
import databinding.ActivityLoginBottomSheetBinding
import login.LoginStepFragment
import login.LoginViewModel
import extensions.hasText
import viewmodel.LoginPresenter
import java.util.TimeZone

class LoginBottomSheetActivity : BaseActivity(),
    LastLoginDetailsFragment.LastLoginListener,
    LoginSignupFragment.LoginSignupListener,
    OtpFragment.OtpNavigationListener,
    OtpFragment.OtpSubmitListener {

    lateinit var viewModel: LoginViewModel
    private lateinit var binding: ActivityLoginBottomSheetBinding
    /**
     * Other classes can read this, but only deliverVerificationData writes it, so it stays null
     * until that delayed step runs.
     */
    var pendingCredentials: String? = null
        private set
    /**
     * Stays null until settings load, and on an ERROR result it takes whatever data the resource
     * carries, possibly null; setupLoginPages then uses built-in defaults.
     */
    private var orgSettings: OrgSettingsResponse? = null
    /**
     * Lazy, so it is built on the first OTP submit, after onCreate has set the lateinit viewModel;
     * building it earlier would throw.
     */
    private val presenter: OtpFragment.OtpSubmitListener by lazy {
        LoginPresenter(this, viewModel, null)
    }

    companion object

    /**
     * Saved settings open the pages at once. Otherwise the network result is observed, and both
     * SUCCESS and ERROR build the pages, so login still opens when the fetch fails.
     */
    private fun fetchOrgSettingsAndOpen(deeplinkModel: DeeplinkModel?) {
        viewModel.getSavedOrgSettings()?.let { settings ->
            Log.v(LoginBottomSheetActivity::class.java.simpleName, "OrgSettingsResponse found saved!!")
            orgSettings = settings
            setupLoginPages(deeplinkModel)
        } ?: run {
            Log.v(
                LoginBottomSheetActivity::class.java.simpleName,
                "OrgSettingsResponse not found saved. Making API call!!"
            )
            val deviceId = ValmeraApplication.getDeviceId()
            // Sends the time zone ID, for example Europe/Paris, as the device country value.
            val deviceCountry = TimeZone.getDefault().id
            viewModel.fetchOrgSettings(deviceId, deviceCountry)
                .observe(this@LoginBottomSheetActivity) {
                    when (it.status) {
                        ResourceStatus.LOADING -> viewModel.loaderState.setLoading(true)
                        ResourceStatus.SUCCESS, ResourceStatus.ERROR -> {
                            viewModel.loaderState.setLoading(false)
                            orgSettings = it.data
                            setupLoginPages(deeplinkModel)
                        }
                        else -> {}
                    }
                }
        }
    }

    override fun onBackPressed() {
        // Default back handling runs only when there is no current step fragment or handleBack
        // yields null.
        currentFragment()?.handleBack() ?: super.onBackPressed()
    }

    // Helper function to get current fragment
    private fun currentFragment(): LoginStepFragment? {
        // Any failure while looking up the page yields null, so callers quietly do nothing.
        return try {
            (binding.viewPager.adapter as? LoginPagerAdapter)
                ?.getFragment(binding.viewPager.currentItem) as? LoginStepFragment
        } catch (e: Exception) {
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBottomSheetBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Injection must come before viewModelFactory is read on the next line.
        activityComponent.inject(this)

        // Initialize ViewModel
        viewModel = ViewModelProvider(this, viewModelFactory)[LoginViewModel::class.java]

        // Set orientation based on Android version
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        binding.primaryButton.setOnClickListener {
            onPrimaryButtonClick()
        }

        binding.secondaryButton.setOnClickListener {
            onSecondaryButtonClick()
        }

        // A missing intent, extras or DEEPLINK_MODEL entry gives null, which leads to the level_1
        // default.
        fetchOrgSettingsAndOpen(intent?.extras?.getParcelable<DeeplinkModel>("DEEPLINK_MODEL"))
    }

    private fun onPrimaryButtonClick() {
        // Asks the visible step to retry; does nothing if the page is not a LoginStepFragment.
        currentFragment()?.retryFallback()
    }

    private fun onSecondaryButtonClick() {
        closeScreen()
    }

    private fun setupLoginPages(deeplinkModel: DeeplinkModel?) {
        // paramOne chooses the level, and the other three are renamed into bundle keys. For
        // example, paramOne verification_only with paramTwo set to a number opens the OTP page and
        // puts that number under data1.
        val navigateTo = deeplinkModel?.paramOne ?: "level_1"
        val paramTwo = deeplinkModel?.paramTwo
        val paramThree = deeplinkModel?.paramThree
        val paramFour = deeplinkModel?.paramFour

        val bundle = Bundle()
        bundle.putString("data1", paramTwo)
        bundle.putString("entryPt", paramThree)
        bundle.putString("countryExt", paramFour)

        // Page order is fixed as 0, 1, 2. Every getFragment(index) cast below depends on it, and a
        // wrong order makes the as? casts null without any error.
        val adapter = LoginPagerAdapter(supportFragmentManager)

        adapter.addFragment(LastLoginDetailsFragment())
        adapter.addFragment(
            LoginSignupFragment.newInstance(
                orgSettings?.data ?: OrgSettingsResponse.OrgSettings().apply {
                    toShowAlternateOption = AppConstants.TriState.NO.value
                    guestLoginEnabled = AppConstants.TriState.NO.value
                    isParentLoginAvailable = AppConstants.TriState.NO.value
                    loginType = 0
                    isRetryViaCallEnabled = AppConstants.TriState.NO.value
                    isMobileVerificationRequired = AppConstants.TriState.NO.value
                    deviceCountry = null
                }
            )
        )

        // The search_student_screen entry point makes the OTP page a link-student step with
        // paramFour; any other entry point gives a login step with no extension. In both cases the
        // manual-OTP flag defaults to YES.
        if (paramThree == "search_student_screen") {
            adapter.addFragment(
                OtpFragment.newInstance(
                    orgSettings?.data?.isManualOTP ?: AppConstants.TriState.YES.value,
                    AppConstants.EventType.LINK_STUDENT_EVENT,
                    paramFour
                )
            )
        } else {
            adapter.addFragment(
                OtpFragment.newInstance(
                    orgSettings?.data?.isManualOTP ?: AppConstants.TriState.YES.value,
                    AppConstants.EventType.LOGIN_EVENT,
                    null
                )
            )
        }
        // The adapter must be attached before navigateToLevel sets currentItem.
        binding.viewPager.adapter = adapter

        navigateToLevel(navigateTo, bundle)
    }

    private fun navigateToLevel(level: String, bundle: Bundle) {
        // An unknown level string matches no branch and leaves the pager on its current page.
        when (level) {
            "level_0" -> {
                binding.viewPager.currentItem = 0
                // Show the details after a short delay
                Handler().postDelayed({
                    showLastLoginDetails()
                }, 200)
            }

            "level_1" -> {
                binding.viewPager.currentItem = 1
                // param_prefilled_cred, set by onCredentialsSubmitted and onActivityResult, takes
                // priority over data1, which comes from the deep link.
                val prefilledCredentials = bundle.getString("param_prefilled_cred")
                    ?: bundle.getString("data1")
                if (prefilledCredentials.hasText()) {
                    Handler().postDelayed({
                        deliverPrefilledCredentials(bundle, prefilledCredentials)
                    }, 200)
                }
            }

            "level_2" -> {
                binding.viewPager.currentItem = 2
                val credential = bundle.getString("received")
                // Unlike the other branches this runs at once, with no delay, so if page 2 has not
                // been created yet the credential is not delivered.
                if (credential.hasText()) {
                    val otpFragment = (binding.viewPager.adapter as? LoginPagerAdapter)
                        ?.getFragment(2) as? OtpFragment
                    otpFragment?.receivedCredentials = credential
                }
            }

            "verification_only" -> {
                binding.viewPager.currentItem = 2
                val contactNumber = bundle.getString("data1")
                val entryPoint = bundle.getString("entryPt")
                if (contactNumber.hasText()) {
                    Handler().postDelayed({
                        deliverVerificationData(contactNumber, entryPoint)
                    }, 200)
                }
            }

            "continue_with_prefilled" -> {
                binding.viewPager.currentItem = 2
                // Fills both page 1 and page 2 with the same prefilled value.
                val prefilledCredentials = bundle.getString("data1")
                if (prefilledCredentials.hasText()) {
                    Handler().postDelayed({
                        deliverContinuePrefilled(bundle, prefilledCredentials)
                    }, 200)
                }
            }
        }
    }

    // Helper methods for credential delivery with timing
    private fun deliverPrefilledCredentials(bundle: Bundle, prefilledCredentials: String?) {
        // The delayed post can fire after the activity has started finishing, so delivery is
        // skipped in that case.
        if (!isFinishing) {
            val loginSignupFragment = (binding.viewPager.adapter as? LoginPagerAdapter)
                ?.getFragment(1) as? LoginSignupFragment
            // The flow defaults to 100 when the bundle has none, as with a bundle from
            // onCredentialsSubmitted; onActivityResult passes 101.
            loginSignupFragment?.setNavigationData(
                Pair(
                    bundle.getInt("param_navigation_flow", 100),
                    prefilledCredentials
                )
            )
        }
    }

    private fun deliverVerificationData(contactNumber: String?, entryPoint: String?) {
        if (!isFinishing) {
            val otpFragment = (binding.viewPager.adapter as? LoginPagerAdapter)
                ?.getFragment(2) as? OtpFragment
            // The verification path marks the OTP as delivered by call; continue_with_prefilled
            // sets it to false.
            otpFragment?.isViaCall = true
            otpFragment?.receivedCredentials = contactNumber
            // This stores the entry point, else the contact, so that the OTP page hands the code back
            // to the caller; only the verification_only path sets it.
            pendingCredentials = entryPoint ?: contactNumber
        }
    }

    private fun deliverContinuePrefilled(bundle: Bundle, prefilledCredentials: String?) {
        if (!isFinishing) {
            val loginSignupFragment = (binding.viewPager.adapter as? LoginPagerAdapter)
                ?.getFragment(1) as? LoginSignupFragment
            // Here the flow default is 101 instead of 100.
            loginSignupFragment?.setNavigationData(
                Pair(
                    bundle.getInt(
                        "param_navigation_flow",
                        101
                    ), prefilledCredentials
                )
            )

            val otpFragment = (binding.viewPager.adapter as? LoginPagerAdapter)
                ?.getFragment(2) as? OtpFragment
            otpFragment?.isViaCall = false
            otpFragment?.receivedCredentials = prefilledCredentials
        }
    }

    private fun showLastLoginDetails() {
        if (!isFinishing) {
            val lastLoginFragment = (binding.viewPager.adapter as? LoginPagerAdapter)
                ?.getFragment(0) as? LastLoginDetailsFragment
            lastLoginFragment?.setDetailsVisible(true)
        }
    }

    // Interface implementations
    override fun onCredentialsSubmitted(credentials: String?) {
        // Null credentials give an empty bundle. level_1 then finds no text and only switches to
        // page 1.
        val bundle = Bundle().apply {
            credentials?.let {
                putString("param_prefilled_cred", it)
            }
        }
        onCredentialsPrefilled(bundle)
    }

    override fun onNavigateToLogin(bundle: Bundle) {
        navigateToLevel("level_1", bundle)
    }

    /**
     * A null bundle becomes an empty one, so the page changes but nothing is prefilled.
     */
    override fun onCredentialsPrefilled(bundle: Bundle?) = navigateToLevel("level_1", bundle ?: Bundle())

    /**
     * Asking for a call does the same as retrying: it returns to page 1 with nothing prefilled.
     */
    override fun onRequestCall() = onRetryOtp()

    override fun onOTPSubmit(
        contact: String,
        otp: String,
        channelType: Int,
        sessionId: Long,
        isViaCall: Boolean,
        trueProfile: TrueProfile?,
        otplessResponse: OtplessResponse?
    ) {
        // The presenter receives only contact, OTP, channel, session and call flag.
        presenter
            .onOTPSubmit(contact, otp, channelType, sessionId, isViaCall)
    }

    override fun onCredentialsReceived(credentials: String) {
        navigateToLevel("level_2", Bundle().apply {
            putString("received", credentials)
        })
    }

    override fun onRetryOtp() {
        // Restart from level 1 with fresh start
        navigateToLevel("level_1", Bundle())
    }

    override fun onExitRequested() {
        // Calls super directly, skipping the current fragment's handleBack that onBackPressed
        // would consult.
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful sign-up returns its email or number, which is prefilled on page 1 with flow
        // 101. All other results go to the default handling.
        if (requestCode == LoginPresenter.REQUEST_SIGN_UP && resultCode == RESULT_OK) {
            data?.getStringExtra("param_email_num")?.let {
                navigateToLevel(
                    "level_1",
                    Bundle().apply {
                        putString("param_prefilled_cred", it)
                        putInt("param_navigation_flow", 101)
                    }
                )
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }
}
