package login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish

/** The login pager's and OTP page's state: org settings and the one-time codes sent to a contact. */
class LoginViewModel(val prefs: DataManager, private val schedulers: SchedulerProvider) : ViewModel() {

    class LoaderState : MutableLiveData<Boolean>(false) {
        fun setLoading(loading: Boolean) {
            value = loading
        }
    }

    val loaderState = LoaderState()
    private val otpState = MutableLiveData<Resource<GenerateOtpResponse>>()
    val generateOtpState: LiveData<Resource<GenerateOtpResponse>> get() = otpState
    private val disposables = CompositeDisposable()
    private var otpRequests = 0
    private var phoneHint = ""

    fun getSavedOrgSettings(): OrgSettingsResponse? = prefs.getOrgSettingsResponse()

    fun fetchOrgSettings(deviceId: String, deviceCountry: String): LiveData<Resource<OrgSettingsResponse>> =
        MutableLiveData<Resource<OrgSettingsResponse>>().also {
            disposables.publish(it, prefs.fetchOrgSettings(deviceId = deviceId, timezoneId = deviceCountry), schedulers) { answer -> answer }
        }

    fun fetchOtpOptions(contact: String, orgId: Int, channel: Int, viaCall: Boolean, eventType: String, countryCode: String) {
        otpRequests++
        disposables.publish(otpState, prefs.fetchOtpOptions(contact, orgId, channel, viaCall, eventType, countryCode), schedulers) { it }
    }

    fun requestOtp(contact: String, orgId: Int, channel: Int, viaCall: Boolean, eventType: String?, resendCount: Int, countryCode: String) {
        otpRequests++
        disposables.publish(otpState, prefs.generateOtp(contact, orgId, channel, viaCall, eventType, resendCount, countryCode), schedulers) { it }
    }

    /** True once as many codes were asked for as the organisation allows retries (3 when it sets none). */
    fun isLimitReached(): Boolean = otpRequests > (prefs.getOrgSettingsResponse()?.data?.retryOtpCount?.takeIf { it > 0 } ?: 3)

    /** The device's own number, offered when the user is asked for a mobile number. */
    fun setPhoneHint(hint: String) {
        phoneHint = hint
    }

    override fun onCleared() = disposables.clear()
}
