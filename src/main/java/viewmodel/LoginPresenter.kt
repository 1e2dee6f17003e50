/*
 * Signs a user in from a submitted code, Truecaller profile or OTPless answer, then routes them by
 * what the server answers. onOTPSubmit picks the login identifier and method, calls the session's
 * login on an IO thread and handles the answer on the main thread. A saved login opens the role's
 * home, a new-user answer opens sign-up, and anything else shows the server message. The session
 * comes from whichever view model was passed in.
 */
package viewmodel

import analytics.Analytics
import android.app.Activity
import android.content.Intent
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.OtpFragment
import co.valmera.app.ui.common.signup.SignUpActivityV2
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.AppConstants.TriState
import co.valmera.app.utils.AppConstants.UserRole
import com.google.gson.JsonObject
import com.otpless.dto.OtplessResponse
import com.truecaller.android.sdk.TrueProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import login.LoginViewModel

/**
 * Signs the user in with a verified code, a Truecaller profile or an OTPless answer, then opens the home of the
 * user's role; an unknown contact goes to sign-up (request [REQUEST_SIGN_UP]) with what is known about it.
 */
class LoginPresenter(
    private val activity: Activity,
    private val loginViewModel: LoginViewModel?,
    private val loginViewModel2: LoginViewModel2?
) : OtpFragment.OtpSubmitListener {

    /**
     * Evaluated on every access and prefers the first view model's prefs, so at least one of the
     * two view models must be non-null or `!!` throws.
     */
    private val dataManager get() = loginViewModel?.prefs ?: loginViewModel2!!.getSession()

    override fun onOTPSubmit(
        contact: String, otp: String, channelType: Int, sessionId: Long, isViaCall: Boolean,
        trueProfile: TrueProfile?, otplessResponse: OtplessResponse?
    ) {
        val otpless = otplessResponse?.data
        // An empty OTPless token counts as absent, so null is sent instead.
        val otplessToken = otpless?.optString("token")?.takeIf { it.isNotEmpty() }
        // Truecaller's number wins, then the OTPless WhatsApp number, then the typed contact; with
        // only OTPless data carrying a waNumber, that number is the login.
        val login = trueProfile?.phoneNumber ?: otpless?.optString("waNumber")?.takeIf { it.isNotEmpty() } ?: contact
        // This label drives the analytics event, whether the mobile is stored and which login type
        // sign-up receives.
        val method = if (trueProfile != null) "truecaller" else if (otpless != null) "otpless" else "otp"
        (activity as? BaseActivity)?.showLoading()
        // The country ISO comes from cached org settings and may be null when none were fetched.
        dataManager.login(login, otp, channelType, sessionId, dataManager.getOrgSettingsResponse()?.data?.countryISO,
            trueProfile?.verificationKey, otplessToken)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answer ->
                (activity as? BaseActivity)?.hideLoading()
                // Runs before the finishing check, so a successful login is saved even if the
                // screen is already gone.
                val details = dataManager.saveLogin(answer)
                when {
                    // A finishing or destroyed activity gets no navigation or error dialog.
                    activity.isFinishing || activity.isDestroyed -> Unit
                    details != null -> {
                        // Only Truecaller and OTPless logins store the login identifier as the
                        // mobile number.
                        if (method != "otp") dataManager.setMobile(login)
                        Analytics.trackEvent("logged_in", mapOf("method" to method, "user_id" to details.user.id), activity)
                        openHome(details.user.type)
                    }
                    // For Truecaller or OTPless sign-ups the login type is 0; only a plain code
                    // passes channelType through.
                    answer.getAsJsonObject("data")?.get("isNewUser")?.asInt == 1 ->
                        openSignUp(answer, login, if (method == "otp") channelType else 0, otp, sessionId, trueProfile, otplessToken)
                    else -> (activity as? BaseActivity)?.onError(answer.get("message")?.asString)
                }
            }, { e ->
                (activity as? BaseActivity)?.hideLoading()
                (activity as? BaseActivity)?.onError((e as? RetrofitException)?.getErrorMessage() ?: e.message)
            })
    }

    private fun openHome(role: Int?) {
        // A null or unknown role, including guest, falls back to the student home.
        val home = when (role) {
            UserRole.TUTOR.value -> HomeActivity::class.java
            UserRole.PARENT.value -> ParentHomeActivity::class.java
            else -> StudentHomeActivity::class.java
        }
        // Clearing the task stops Back from returning to the login screens.
        activity.startActivity(Intent(activity, home).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    private fun openSignUp(
        answer: JsonObject, login: String, loginType: Int, otp: String, sessionId: Long,
        trueProfile: TrueProfile?, whatsappId: String?
    ) {
        val settings = dataManager.getOrgSettingsResponse()?.data
        // True only when the current session is a guest one, letting sign-up know a guest started
        // it.
        val guest = dataManager.isLoggedIn() && dataManager.getCurrentUserType() == UserRole.GUEST.value
        val intent = Intent(activity, SignUpActivityV2::class.java)
            .putExtra("param_mobile_number_or_email", login)
            .putExtra("param_details", UserLoginDetails.parseUser(answer) ?: UserBaseModel())
            .putExtra("param_country_code", settings?.countryCode ?: "IN")
            .putExtra("param_login_type", loginType)
            .putExtra("param_is_mobile_verification_required", settings?.isMobileVerificationRequired ?: TriState.NO.value)
            .putExtra("param_parent_login_available", settings?.isParentLoginAvailable ?: TriState.NO.value)
            .putExtra("param_startedby_guest", if (guest) TriState.YES.value else TriState.NO.value)
            .putParcelableArrayListExtra("param_country", UserLoginDetails.parseCountryList(answer))
            .putExtra("param_truecaller_profile", trueProfile)
            .putExtra("param_whatsapp_id", whatsappId)
        // The code and session id are attached only when a code was actually entered.
        if (otp.isNotEmpty()) intent.putExtra("param_otp_token", otp).putExtra("param_session_id", sessionId)
        // The result returns to the hosting activity under REQUEST_SIGN_UP.
        activity.startActivityForResult(intent, REQUEST_SIGN_UP)
    }

    companion object {
        /**
         * The hosting activity matches this value in its activity result to recognise a return
         * from sign-up.
         */
        const val REQUEST_SIGN_UP = 1378
    }
}
