/*
 * Collects the remaining sign-up details for a user who has already entered one identifier: a
 * name, the email or mobile number still missing, and optionally a parent role. It validates them
 * and submits them through SignUpViewModel. onCreate copies the launch intent extras into fields
 * and finishes at once if the identifier, user details or country code is absent. initViewModel
 * then ties the view model's uiState to onUiStateChanged, and setupViews sets visibility,
 * listeners and prefilled values. Submission runs submitSignUp directly or first opens
 * LoginBottomSheetActivity for OTP, whose result returns otpToken and sessionId through
 * onActivityResult; submitSignUp fetches a device fingerprint asynchronously before calling the
 * view model.
 */
package co.valmera.app.ui.common.signup

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.signups.CountryResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.AppConstants
import com.truecaller.android.sdk.TrueProfile
import analytics.Analytics
import countrypicker.CountryPickerDialog
import databinding.ActivitySignupV2Binding
import events.AnalyticsEvent
import extensions.highlightError
import extensions.isRoleUnset
import extensions.hasText
import extensions.isFlagOn
import extensions.toVisibility
import fingerprint.FingerprintResult
import fingerprint.Fingerprinter
import helpers.DeeplinkNavigator
import identity.FingerprinterProvider
import resource.Resource
import stability.FingerprintMode
import analytics.EventTracker
import utils.ViewUtils
import viewmodel.SignUpViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class SignUpActivityV2 : BaseActivity(), CountryPickerDialog.OnCountrySelectedListener {

    companion object {
        /**
         * Request code that onActivityResult checks to recognise the result of the verification
         * screen opened by openOtpScreen.
         */
        const val REQ_CODE_OTP = 1354
    }

    /**
     * Account details from param_details; a non-empty name or contact here locks the matching
     * field in prefillFields, and its type decides whether the parent/student choice appears.
     */
    private var userDetails: UserBaseModel? = null
    /**
     * Launch country code, matched case-insensitively against each country's courtryCode in
     * findCountryByCode to pick the initial selectedCountry.
     */
    private var countryCode: String? = null
    /**
     * Optional profile from the truecaller SDK; it prefills name and email, supplies
     * verificationKey to the request and sets the signup_source analytics value.
     */
    private var truecallerProfile : TrueProfile? =null
    private var whatsappId: String? = null
    /**
     * Country currently chosen; submitSignUp derives the submitted code from its countryISO, and
     * the picker will not open while it is null.
     */
    private var selectedCountry: CountryResponse? = null
    /**
     * Set when loginType is 0 so submit goes straight to sign-up; onCountrySelected clears it on
     * any pick.
     */
    private var skipVerification = false
    private var isParentLoginAvailable = false
    lateinit var fingerprinterProvider: FingerprinterProvider
    lateinit var fingerprinter: Fingerprinter

    /**
     * From param_sign_up_info_type, default -1; setupViews reads 0 as email optional and 1 as
     * mobile optional, and any other value leaves both required.
     */
    private var signUpInfoType: Int? = null
    /**
     * From param_is_secondary_visible, default -1; only read when the second field is optional,
     * where 1 shows it, 0 hides it and other values keep the layout's visibility.
     */
    private var isSecondaryVisible: Int? = null
    private lateinit var binding: ActivitySignupV2Binding
    private lateinit var viewModel: SignUpViewModel
    /**
     * Country list with header rows added by addSectionHeaders, shared by the picker dialog and
     * findCountryByCode.
     */
    private var countries: ArrayList<CountryResponse>? = null
    /**
     * 0 means the identifier already entered is a mobile number and the screen asks for an email;
     * 1 means it is an email and the screen asks for a mobile number.
     */
    private var loginType = 0
    private var mobileOrEmail: String? = null
    /**
     * Verification token and sessionId, taken from the launch intent or from onActivityResult and
     * sent with the request; they stay empty and 0 when no check was done.
     */
    private var otpToken: String = ""
    /**
     * Both start required; setupViews may clear one from signUpInfoType, which relaxes the checks
     * in onSubmitClicked and updateSubmitState.
     */
    private var isMobileRequired: Boolean = true
    private var isEmailRequired: Boolean = true
    private var sessionId: Long=0

    /**
     * Ensures the note about a tutor-set name appears at most once per activity instance.
     */
    private var nameToastShown = false
    /**
     * TriState values from the intent: YES for mobileVerificationRequired routes submission
     * through OTP, and an on startedByGuest makes back navigation restart at the splash screen.
     */
    private var mobileVerificationRequired: Int = AppConstants.TriState.NO.value
    private var startedByGuest: Int = AppConstants.TriState.NO.value



    /**
     * Intent extras are read before initViewModel and setupViews because setupViews bases labels,
     * visibility and prefills on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignupV2Binding.inflate(layoutInflater).also { setContentView(it.root) }
        val bundle = intent
        if (bundle != null) {
            // Identifier, details and country code are mandatory; if any is missing the activity
            // closes before inflating any logic.
            if (bundle.getStringExtra("param_mobile_number_or_email") == null ||
                bundle.getParcelableExtra<UserBaseModel>("param_details") == null || bundle.getStringExtra("param_country_code") == null
            ) {
                finish()
                return
            }
            if (bundle.getParcelableExtra<Parcelable>("param_truecaller_profile") != null) {
                truecallerProfile = bundle.getParcelableExtra("param_truecaller_profile")
            }

            // The token is only taken together with a non-zero session id, so a lone token or a
            // zero id leaves both at their defaults.
            if (bundle.getStringExtra("param_otp_token") != null && bundle.getLongExtra("param_session_id",0)!=0L) {
                sessionId = bundle.getLongExtra("param_session_id",0)
                otpToken = intent.getStringExtra("param_otp_token") ?: ""
            }

            mobileOrEmail = intent.getStringExtra("param_mobile_number_or_email")
            this.loginType = intent.getIntExtra("param_login_type",0)

            // With a mobile identifier, submit skips OTP unless a country is picked later.
            if(loginType ==0){
                skipVerification = true
            }
            userDetails = intent.getParcelableExtra("param_details")
            countryCode = intent.getStringExtra("param_country_code") ?: ""
            mobileVerificationRequired= intent.getIntExtra("param_is_mobile_verification_required",AppConstants.TriState.NO.value)
            // Headers are added once here, e.g. Albania, Algeria, Brazil becomes A, Albania,
            // Algeria, B, Brazil.
            if(intent.getParcelableArrayListExtra<CountryResponse>("param_country")!=null)
                countries = addSectionHeaders(intent.getParcelableArrayListExtra<CountryResponse>("param_country"))
            startedByGuest = intent.getIntExtra("param_startedby_guest",AppConstants.TriState.NO.value)
           // Compared against YES, so a missing or different value hides the parent option.
           isParentLoginAvailable = intent.getIntExtra("param_parent_login_available", AppConstants.TriState.NO.value) == AppConstants.TriState.YES.value
            signUpInfoType = intent.getIntExtra("param_sign_up_info_type", -1)
            isSecondaryVisible =intent.getIntExtra("param_is_secondary_visible", -1)
            whatsappId = intent.getStringExtra("param_whatsapp_id")
        }
        initViewModel()
        setupViews()
    }

    /**
     * Guest-started flows clear the task and restart at splash; otherwise the identifier is handed
     * back as param_email_num with RESULT_OK so the caller can restore it.
     */
    override fun onBackPressed() {
        if(startedByGuest.isFlagOn()){
            val intent = Intent(this, KSplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        } else {
            val intent = Intent()
            intent.putExtra("param_email_num", mobileOrEmail)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        super.onBackPressed()
    }

    /**
     * Injection must come first because viewModelFactory is supplied through activityComponent;
     * the fingerprinter created here is used later by submitSignUp.
     */
    private fun initViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(SignUpViewModel::class.java)
        viewModel.uiState.observe(this,::onUiStateChanged)
        fingerprinterProvider =FingerprinterProvider(ValmeraApplication.context)
        fingerprinter = fingerprinterProvider.create(3)

    }

    /**
     * The loader shows only while LOADING and submit stays disabled during the request, re-enabled
     * on ERROR or SUCCESS. On SUCCESS, OPEN_OTP opens verification and OPEN_HOME records the user
     * id as the deeplink parent id before leaving for home.
     */
    private fun onUiStateChanged(resource: Resource<SignUpAction>){
        binding.loader.visibility = (resource.status == ResourceStatus.LOADING).toVisibility()
        when(resource.status){
            ResourceStatus.LOADING -> {
                binding.btnSubmit.isEnabled = false
            }
            ResourceStatus.ERROR -> {
                binding.btnSubmit.isEnabled = true
            }
            ResourceStatus.SUCCESS -> {
                if(resource.data == SignUpAction.OPEN_OTP) {
                    openOtpScreen()
                }else if(resource.data == SignUpAction.OPEN_HOME) {
                    viewModel.dataManager.getUserId().let {
                        DeeplinkNavigator.setParentId(it)
                    }
                    navigateToHome()
                }
                binding.btnSubmit.isEnabled = true
            }
            else -> {}
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure, showing its label: empty name, then
     * for loginType 0 an empty or invalid email, then for loginType 1 an empty mobile. If a mobile
     * is present and the shown country code equals the org code, ignoring '+', the number is
     * checked against the org regex before choosing OTP or direct sign-up.
     */
    private fun onSubmitClicked(binding: ActivitySignupV2Binding, myCountryCode: String?, patternRegex: Regex?, view: View) {
        if (binding.etUsername.text.toString().isEmpty()) {
            binding.tvErrorName.text = getString(R.string.fill_this_too)
            binding.tvErrorName.visibility = View.VISIBLE
            highlightError(binding.tvErrorName)
        } else if (loginType == 0 && isEmailRequired &&
            binding.etEditEmail.text.toString().isEmpty()
        ) {
            binding.tvErrorEmail.text = getString(R.string.enter_valid_email)
            binding.tvErrorEmail.visibility = View.VISIBLE
            highlightError(binding.tvErrorEmail)
        } else if (loginType == 0 && isEmailRequired &&
            binding.etEditEmail.text.toString().isNotEmpty() && !viewModel.isValidEmail(
                binding.etEditEmail.text.toString()
                    .trim { it <= ' ' })) {
            binding.tvErrorEmail.text = getString(R.string.enter_valid_email)
            binding.tvErrorEmail.visibility = View.VISIBLE
            highlightError(binding.tvErrorEmail)
        } else if (loginType == 1 &&
            isMobileRequired &&
            binding.etEditMobile.text.toString().isEmpty()
        ) {
            binding.tvErrorPhone.text = getString(R.string.enter_valid_mobile)
            binding.tvErrorPhone.visibility = View.VISIBLE
            highlightError(binding.tvErrorPhone)
        } else if (binding.etEditMobile.text.toString().isNotEmpty() && myCountryCode?.replace("+","") ==
            binding.tvCountry.text.toString().replace("+","")
        ) {
            // In loginType 0 the identifier itself is the mobile number, so it is validated
            // instead of the field text.
            if (!ViewUtils.isValidMobile(if (loginType == 0) mobileOrEmail else binding.etEditMobile.text.toString(), patternRegex)) {
                binding.tvErrorPhone.text = getString(R.string.invalid_mobile_info)
                binding.tvErrorPhone.visibility = View.VISIBLE
                highlightError(binding.tvErrorPhone)
            } else {
               // skipVerification is tested before mobileVerificationRequired, so a mobile
               // identifier only reaches OTP here after a country pick.
               if(skipVerification){
                   submitSignUp()
               }else if(mobileVerificationRequired == AppConstants.TriState.YES.value){
                   openOtpScreen()
               } else{
                   submitSignUp()
               }
            }
        } else {
            // A number typed after another country was picked is routed through OTP; an empty optional one is not.
            if (!skipVerification && mobileVerificationRequired == AppConstants.TriState.YES.value &&
                binding.etEditMobile.text.toString().isNotEmpty()) openOtpScreen() else submitSignUp()
        }
    }

    /**
     * Does nothing until a country has been resolved, from the launch code or an earlier pick.
     */
    private fun onCountryPickerClicked(view: View) {
        val country = selectedCountry ?: return
        val dialog = CountryPickerDialog(this, country, countries ?: arrayListOf(), this)
        dialog.initViews()
        dialog.show()
    }

    private fun onParentCheckChanged(binding: ActivitySignupV2Binding, buttonView: CompoundButton?, isChecked: Boolean) {
        binding.tvParentInfo.visibility = if (isChecked) View.VISIBLE else View.GONE
    }

    private fun onParentInfoClicked(view: View) {
       showParentLoginInfo()
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * Only attached when prefillFields has locked a known name.
     */
    private fun onNameFieldClicked(view: View) {
        if (!nameToastShown) {
            showMessage(getString(R.string.name_has_been_set_by_your_tutor), true)
            nameToastShown = true
        }
    }


    /**
     * For loginType 0 the email comes from the field and the mobile from the identifier; loginType
     * 1 is the reverse. The country code defaults to "91", otherwise it is the selected countryISO
     * with spaces, plus signs and commas removed, e.g. "+ 44," becomes "44".
     */
    private fun submitSignUp() {
        val myName = binding.etUsername.text.toString().trim { it <= ' ' }
        val mobile: String
        val email: String
        if (loginType == 0) {
            email = binding.etEditEmail.text.toString().trim { it <= ' ' }
            mobile = mobileOrEmail!!
        } else {
            mobile = binding.etEditMobile.text.toString().trim { it <= ' ' }
            email = mobileOrEmail!!
        }
        var myCountryCode = "91"
        if (selectedCountry != null && !selectedCountry!!.countryISO.isNullOrEmpty()) {
            myCountryCode =
                selectedCountry!!.countryISO!!.trim { it <= ' ' }.replace("+", "").replace(" ", "")
                    .replace(",", "")
        }
        // A role is only picked here when the account type is unset: a checked parent box gives
        // PARENT, otherwise STUDENT; a set type passes through unchanged.
        val type = if(isRoleUnset(userDetails?.type)) {
            (if (binding.cbParent.isChecked) AppConstants.UserRole.PARENT else AppConstants.UserRole.STUDENT).value
        }
        else userDetails?.type

        // The fingerprint arrives in a callback, so the request is launched on the main dispatcher
        // where the view-model call and UI updates run on the UI thread.
        fingerprinter.getFingerprint(FingerprintMode.STABLE){
            fingerPrintResult ->
            CoroutineScope(Dispatchers.Main).launch {
                signUpRequest(this@SignUpActivityV2, type, myName, myCountryCode, mobile, email, fingerPrintResult)
            }
        }
    }

    /**
     * Picking a country unlocks and clears the mobile field even if prefillFields locked it, and
     * clears skipVerification so the new number goes through OTP when required.
     */
    override fun onCountrySelected(selCountry: CountryResponse) {
        skipVerification = false
        if (binding.etEditMobile.inputType == InputType.TYPE_NULL) {
            binding.etEditMobile.inputType = InputType.TYPE_CLASS_PHONE
            binding.etEditMobile.isFocusableInTouchMode = true
        }
        binding.etEditMobile.setText("")
        selectedCountry = selCountry
        binding.tvCountry.setText(selCountry.countryISO)
    }

    /**
     * Walks the list in order and inserts a header, whose countryname is the upper-cased first
     * letter, before the first item and wherever the first letter changes, compared
     * case-insensitively. Input is expected sorted by name, or one letter gets several headers;
     * each countryname must be non-null and non-empty. Null input yields an empty list.
     */
    private fun addSectionHeaders(countries: ArrayList<CountryResponse>?): ArrayList<CountryResponse> {
        val finalList = ArrayList<CountryResponse>()
        if (countries != null) {
            for (i in countries.indices) {
                if (i == 0) {
                    val headerModel = CountryResponse()
                    headerModel.countryname =
                        countries[i].countryname!![0].toString().uppercase(Locale.getDefault())
                    headerModel.header = true
                    finalList.add(headerModel)
                    finalList.add(countries[i])
                } else {
                    val currentItem = countries[i]
                    val previousItem = countries[i - 1]
                    if (currentItem.countryname!![0].toString().lowercase(Locale.getDefault()) ==
                        previousItem.countryname!![0].toString().lowercase(Locale.getDefault())
                    ) {
                        finalList.add(currentItem)
                    } else {
                        val headerModel = CountryResponse()
                        headerModel.countryname = currentItem.countryname!![0].toString()
                            .uppercase(Locale.getDefault())
                        headerModel.header = true
                        finalList.add(headerModel)
                        finalList.add(currentItem)
                    }
                }
            }
        }
        return finalList
    }

    /**
     * A known name, mobile (loginType 1) or email (loginType 0) is shown grey and made read-only
     * by clearing focusability and setting TYPE_NULL input.
     */
    private fun prefillFields() {
        userDetails?.let { userDetails ->
            if (!userDetails.name.isNullOrEmpty()){
                binding.etUsername.setText(userDetails.name)
                binding.clName.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
                binding.etUsername.isFocusable = false
                binding.etUsername.inputType = InputType.TYPE_NULL
                binding.etUsername.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
                binding.etUsername.setOnClickListener { onNameFieldClicked(it) }
            } else {
                // Without a known name, the profile's first and last names are joined with a space
                // and the cursor moved to the end.
                truecallerProfile?.let {
                    val firstName = it.firstName
                    val lastName = it.lastName
                    binding.etUsername.setText("$firstName $lastName")
                    binding.etUsername.setSelection(binding.etUsername.length())
                }
                binding.etUsername.isEnabled = true
                binding.etUsername.setTextColor(ContextCompat.getColor(this, R.color.black))
            }

            if (loginType == 1 && !userDetails.mobile.isNullOrEmpty()) {
                // Long numbers lose a single leading "0", "91" or "+91"
                val mobile = if (userDetails.mobile!!.length > 10) {
                    val fullMobile = userDetails.mobile!!
                    // Prefixes are tested in this order, e.g. "09876543210" becomes "9876543210"
                    // and "+919876543210" falls through to the last case and also becomes
                    // "9876543210".
                    when {
                        fullMobile.startsWith("0") -> fullMobile.substring(1)
                        fullMobile.startsWith("91") -> fullMobile.substring(2)
                        fullMobile.startsWith("+91") -> fullMobile.substring(3)
                        else -> fullMobile
                    }
                } else {
                    userDetails.mobile!!
                }
                binding.etEditMobile.setText(mobile)
                binding.etEditMobile.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
                binding.etEditMobile.isFocusable = false
                binding.etEditMobile.inputType = InputType.TYPE_NULL
            }
            if (loginType == 0 && !userDetails.email.isNullOrEmpty()) {
                binding.etEditEmail.setText(userDetails.email)
                binding.etEditEmail.isFocusable = false
                binding.etEditEmail.inputType = InputType.TYPE_NULL
                binding.etEditEmail.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
            } else {
                 // When no account email is locked in, the profile email is copied only if it has
                 // text.
                 truecallerProfile?.let   {
                    if(it.email.hasText()) {
                        binding.etEditEmail.setText(truecallerProfile?.email)
                    }
                }
            }


        }
    }


    /**
     * Adds the stored token, session id, profile verificationKey and whatsappId to the form
     * values; the outcome comes back through uiState to onUiStateChanged.
     */
    private fun signUpRequest(activity: SignUpActivityV2, type: Int?, name: String?, countryCodeValue: String?, phone: String?, email: String?, fingerPrintResult: FingerprintResult) {
        viewModel.signUp(activity = activity, type = type, name = name, countryCodeValue = countryCodeValue, phone = phone, email = email,
            otpToken= otpToken, sessionId = sessionId,
            fingerPrintResult= fingerPrintResult,truecallerAuthKey = truecallerProfile?.verificationKey,
            whatsappId = whatsappId)
    }


    /**
     * Students go to StudentHomeActivity with launch and registration events logged, guests to
     * LoginLandingActivity, everyone else to HomeActivity; clearing the task keeps back from
     * returning to sign-up.
     */
    private fun navigateToHome() {
        val view: Intent = when {
            viewModel.isStudentUser -> {
                viewModel.trackEvent(AnalyticsEvent.APP_LAUNCH.eventId, null, null, null, null)
                EventTracker.logEvent(this, "new_user_registered", null)
                Intent(this, StudentHomeActivity::class.java)
            }
            viewModel.isGuestUser -> {
                Intent(this, LoginLandingActivity::class.java)
            }
            else -> {
                Intent(this, HomeActivity::class.java)
            }
        }
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // A trial-class request passed in at launch is carried over to the next screen.
        if (intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            view.apply {
                putExtra("OPEN_TRIAL_CLASS_REQUEST", intent.getParcelableExtra<Parcelable>("OPEN_TRIAL_CLASS_REQUEST"))
            }
        }
        startActivity(view)

        // Identify runs before the signed_up and logged_in events so they attach to the new user;
        // signup_source records whether a truecaller profile was present.
        val userId = viewModel.dataManager.userUuid
        val orgId = viewModel.dataManager.getOrgId()
        val phoneNumber = viewModel.dataManager.orgContactNumber
        Analytics.identify(userId, orgId, phoneNumber, listener = this)
        val map = HashMap<String, Any>()

        if(truecallerProfile != null) {
            map["signup_source"] = AppConstants.DialerType.TRUECALLER.value
        } else {
            map["signup_source"] = AppConstants.DialerType.DEFAULT.value
        }
        Analytics.trackEvent("signed_up", map, listener =this)
        Analytics.trackEvent("logged_in", map, listener = this)
        finish()
    }

    /**
     * Opens LoginBottomSheetActivity in verification-only mode; paramTwo carries the contact to
     * verify: the mobile field for loginType 1, the email field for loginType 0 when email is
     * required, else an empty string.
     */
    private fun openOtpScreen() {
        val modelSendParent = DeeplinkModel()
        modelSendParent.screen = "UTIL_LOGIN_REGISTRATION"
        modelSendParent.paramOne = "verification_only"
        modelSendParent.paramTwo = if(loginType == 1){
            binding.etEditMobile.text?.toString()
        } else {
            if (loginType == 0 &&
                isEmailRequired
            ) {
                binding.etEditEmail.text?.toString()
            }  else{
                ""
            }
        }

        val intent = Intent(this@SignUpActivityV2, LoginBottomSheetActivity::class.java).apply {
            putExtra("DEEPLINK_MODEL", modelSendParent)
        }
        startActivityForResult(intent, REQ_CODE_OTP)
    }

    /**
     * The dialog closes by its button or by cancelling; the transparent window background lets the
     * layout's own shape show.
     */
    private fun showParentLoginInfo(){
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_parent_login_info, null)
        builder.setView(dialogView)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val btnUnderstood = dialogView.findViewById<AppCompatButton>(R.id.btnUnderStood)
        btnUnderstood?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Needs initViewModel first because it reads org settings from dataManager; text watchers are
     * attached before prefillFields so prefilled text also updates the submit state.
     */
    private fun setupViews(){
        when(signUpInfoType){
            0 -> isEmailRequired = false
            1 ->  isMobileRequired = false
        }
        viewModel.dataManager.getOrgSettingsResponse()?.data?.countryISO?.let {
            binding.tvCountry.setText("+$it")
        }
        binding.ivBack.setOnClickListener { onBackClicked(it) }
        // The parent checkbox group appears only when parent login is offered and the account role
        // is still unset.
        binding. groupParents.visibility = if (isParentLoginAvailable) {
            if(isRoleUnset(userDetails?.type)) View.VISIBLE else View.GONE
        } else View.GONE
        // Mode 0 hides mobile and shows email unless email is optional and isSecondaryVisible is
        // 0; mode 1 hides email and shows mobile unless mobile is optional and isSecondaryVisible
        // is 0.
        if (loginType == 0) {
            binding.clMobile.visibility = View.GONE
            if (isEmailRequired) {
                binding.tvLoginWithMobile.text = getString(R.string.almost_done)
                binding.tvSubtitle.text = getString(R.string.enter_name_and_email_address)
                binding.clEmail.visibility = View.VISIBLE
            } else {
                binding.tvLoginWithMobile.text = getString(R.string.may_we_know_your_name)
                binding.tvSubtitle.text = getString(R.string.please_enter_your_name)
                when(isSecondaryVisible){
                    0 -> binding.clEmail.visibility = View.GONE
                    1 -> binding.clEmail.visibility = View.VISIBLE
                }
            }
        } else if (loginType == 1) {
            binding.tvLoginWithMobile.text = getString(R.string.almost_done)
            binding.tvSubtitle.text = getString(R.string.enter_name_and_mobile_number)
            binding.clEmail.visibility = View.GONE
            if (isMobileRequired) {
                binding.clMobile.visibility = View.VISIBLE
            } else {
                when(isSecondaryVisible){
                    1 -> binding.clMobile.visibility = View.VISIBLE
                    0 -> binding.clMobile.visibility = View.GONE
                }
            }
        }

        val patternRegex = viewModel.dataManager.getOrgSettingsResponse()?.data?.mobileRegex?.toRegex()
        val myCountryCode = viewModel.dataManager.getOrgSettingsResponse()?.data?.countryISO
        // The identifier is shown in black inside the localised text; in mode 0 it is a mobile
        // number with the org prefix, e.g. code 44 and 7700900123 give "+44-7700900123".
        var txt = if (loginType == 0) {
            "+$myCountryCode" + "-" + mobileOrEmail
        } else mobileOrEmail
        txt = "<font color='#000000'>$txt</font>"

        // FROM_HTML_MODE_LEGACY needs API 24; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.tvLogin.text = Html.fromHtml(
                getString(R.string.you_are_logging_in_using, txt),
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            binding.tvLogin.text = Html.fromHtml(getString(R.string.you_are_logging_in_using, txt))
        }

        binding.cbParent.setOnCheckedChangeListener { buttonView, isChecked -> onParentCheckChanged(binding, buttonView, isChecked) }
        binding.ivParentInfo.setOnClickListener { onParentInfoClicked(it) }

        // The org country code and regex are read once above and captured by this listener.
        binding.btnSubmit.setOnClickListener {
            onSubmitClicked(binding, myCountryCode, patternRegex, it)
        }
        // Submit starts disabled; each edit, including prefillFields' setText calls, re-evaluates
        // it through updateSubmitState.
        binding.btnSubmit.isEnabled = false
        binding.tvCountry.setOnClickListener { onCountryPickerClicked(it) }

        binding.etUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.tvErrorName.visibility = View.GONE
                updateSubmitState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        binding.etEditEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.tvErrorEmail.visibility = View.GONE
                updateSubmitState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        binding.etEditMobile.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.tvErrorPhone.visibility = View.GONE
                updateSubmitState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        selectedCountry = findCountryByCode()
        prefillFields()
    }

    /**
     * Enabled when the name is non-blank and, for the active mode, the required second field is
     * non-blank; an optional field never blocks it.
     */
    private fun updateSubmitState() {
        binding.btnSubmit.isEnabled =
            !(binding. etUsername.text.isNullOrBlank() ||
            (loginType == 0 && isEmailRequired && binding.etEditEmail.text.isNullOrBlank()) ||
            (loginType == 1 && isMobileRequired && binding.etEditMobile.text.isNullOrBlank()))
    }

    /**
     * Returns the first country whose courtryCode equals countryCode ignoring case, or null when
     * the list is null, empty or has no match; header rows are scanned too.
     */
    private fun findCountryByCode(): CountryResponse? {

        if (!countries.isNullOrEmpty()) {
            for (country in countries!!) {
                if (country.courtryCode.equals(countryCode, ignoreCase = true)) {
                    return country
                }
            }
        }

        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result proceeds: its token and session id replace the launch values,
        // becoming empty and 0 when absent, and sign-up is submitted; a cancelled result leaves
        // the form untouched.
        if(requestCode == REQ_CODE_OTP && resultCode == Activity.RESULT_OK) {
                    otpToken = data?.getStringExtra("param_otp_token") ?: ""
                    sessionId = data?.getLongExtra("param_session_id", 0L) ?: 0L
                    submitSignUp()

        }
    }

}
