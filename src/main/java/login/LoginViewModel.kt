package login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.ResourceStatus
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import resource.ApiError
import resource.Resource
import schedulers.SchedulerProvider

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
            run(prefs.fetchOrgSettings(deviceId = deviceId, timezoneId = deviceCountry), it)
        }

    fun fetchOtpOptions(contact: String, orgId: Int, channel: Int, viaCall: Boolean, eventType: String, countryCode: String) {
        otpRequests++
        run(prefs.fetchOtpOptions(contact, orgId, channel, viaCall, eventType, countryCode), otpState)
    }

    fun requestOtp(contact: String, orgId: Int, channel: Int, viaCall: Boolean, eventType: String?, resendCount: Int, countryCode: String) {
        otpRequests++
        run(prefs.generateOtp(contact, orgId, channel, viaCall, eventType, resendCount, countryCode), otpState)
    }

    /** True once as many codes were asked for as the organisation allows retries (3 when it sets none). */
    fun isLimitReached(): Boolean = otpRequests > (prefs.getOrgSettingsResponse()?.data?.retryOtpCount?.takeIf { it > 0 } ?: 3)

    /** The device's own number, offered when the user is asked for a mobile number. */
    fun setPhoneHint(hint: String) {
        phoneHint = hint
    }

    private fun <T> run(call: Single<T>, target: MutableLiveData<Resource<T>>) {
        target.value = Resource(ResourceStatus.LOADING, null, null)
        disposables.add(call.subscribeOn(schedulers.io()).observeOn(schedulers.ui()).subscribe(
            { target.value = Resource(ResourceStatus.SUCCESS, it, null) },
            { target.value = Resource(ResourceStatus.ERROR, null, ApiError(it as? RetrofitException)) }
        ))
    }

    override fun onCleared() = disposables.clear()
}
