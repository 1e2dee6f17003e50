/*
 * Runs one sign-up request and reports its outcome through `uiState`: LOADING at once, then
 * SUCCESS carrying the next action, or ERROR. The `map` step chooses the action. An OTP demand
 * wins first, so no session is saved in that case. Otherwise `saveLogin` must return non-null for
 * the home screen. Otherwise the server's message is thrown and becomes the ERROR. On ERROR, a
 * toast also shows the best message available.
 */
package viewmodel

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import analytics.Analytics
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.signup.SignUpAction
import co.valmera.app.utils.AppConstants
import data.DataManager
import fingerprint.FingerprintResult
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import utils.ViewUtils

/**
 * Registers a new user. The server either signs the user in (the session is stored, then
 * [SignUpAction.OPEN_HOME]) or asks for a verified contact first ([SignUpAction.OPEN_OTP]).
 */
class SignUpViewModel(val dataManager: DataManager, private val schedulers: SchedulerProvider) : ViewModel() {

    /**
     * Exposed read-only as `uiState`.
     */
    private val state = MutableLiveData<Resource<SignUpAction>>()
    private val disposables = CompositeDisposable()

    val uiState: LiveData<Resource<SignUpAction>> = state

    /**
     * Reads the stored user type on every access, so it reflects a login saved by `signUp`.
     */
    val isStudentUser: Boolean get() = dataManager.getCurrentUserType() == AppConstants.UserRole.STUDENT.value

    val isGuestUser: Boolean get() = dataManager.getCurrentUserType() == AppConstants.UserRole.GUEST.value

    fun isValidEmail(email: String): Boolean = ViewUtils.isValidEmail(email)

    /**
     * Null parameters are dropped. For example, `trackEvent("x", 1, null, "a", null)` sends only
     * `param1`=1 and `param3`="a".
     */
    fun trackEvent(eventId: String, a: Any?, b: Any?, c: Any?, d: Any?) = Analytics.trackEvent(
        eventId, mapOf("param1" to a, "param2" to b, "param3" to c, "param4" to d).filterValues { it != null },
        ValmeraApplication.context)

    /** A failure is shown as a toast with the server's message. */
    fun signUp(activity: Activity, type: Int?, name: String?, countryCodeValue: String?, phone: String?, email: String?,
               otpToken: String?, sessionId: Long, fingerPrintResult: FingerprintResult, truecallerAuthKey: String?,
               whatsappId: String?) {
        // LiveData's `value` setter needs the main thread, so `signUp` must be called from it.
        state.value = Resource(ResourceStatus.LOADING, null, null)
        // The application context is kept, not the activity, so the error callback's toast does
        // not hold the activity.
        val context = activity.applicationContext
        // An empty OTP token is sent as null.
        disposables.add(dataManager.signUp(type, name, countryCodeValue, phone, email, otpToken?.takeIf { it.isNotEmpty() },
            sessionId, fingerPrintResult.fingerprint, truecallerAuthKey, whatsappId)
            .map { response ->
                val data = response.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                // The order matters: the OTP check runs before `saveLogin`, so an OTP answer never
                // stores a session.
                when {
                    // If `data` is missing or not an object, or `otpRequired` is null, this branch
                    // is not taken; `otpRequired` 0 falls through to `saveLogin`.
                    data?.get("otpRequired")?.takeUnless { it.isJsonNull }?.asInt == 1 -> SignUpAction.OPEN_OTP
                    // A null result from `saveLogin` falls to the throw, whose message is the
                    // server's `message` or null.
                    dataManager.saveLogin(response) != null -> SignUpAction.OPEN_HOME
                    else -> throw IllegalStateException(response.get("message")?.takeUnless { it.isJsonNull }?.asString)
                }
            }
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())
            .subscribe({ state.value = Resource(ResourceStatus.SUCCESS, it, null) }, { error ->
                state.value = Resource(ResourceStatus.ERROR, null, error)
                // A RetrofitException's own message is preferred; otherwise the throwable's
                // message, such as the server text carried by the IllegalStateException above.
                val message = (error as? RetrofitException)?.getErrorMessage() ?: error.message
                // A null or empty message shows no toast, though ERROR is still posted.
                if (!message.isNullOrEmpty()) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }))
    }

    /**
     * Disposes any sign-up still in flight, so its callbacks no longer touch `state`.
     */
    override fun onCleared() = disposables.clear()
}
