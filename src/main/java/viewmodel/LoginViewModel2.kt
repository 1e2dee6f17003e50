package viewmodel

import analytics.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants.UserRole
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.ApiError
import resource.Resource
import result.ApiResult
import schedulers.SchedulerProvider

/** The login landing screen's state: org settings, the forced-update check, guest access and the signed-in role. */
class LoginViewModel2(private val dataManager: DataManager, private val schedulers: SchedulerProvider) : ViewModel() {

    private val forceUpdate = MutableLiveData<ApiResult<ForceUpdateModel.ForceUpdate?>>()
    private val userLogin = MutableLiveData<Resource<*>>()
    private val tabs = MutableLiveData<Resource<*>>()
    val orgSettingsLiveData: LiveData<ApiResult<ForceUpdateModel.ForceUpdate?>> get() = forceUpdate
    val userLoginLiveData: LiveData<Resource<*>> get() = userLogin
    /** The screen is built once this posts SUCCESS: once, after [fetchOrgSettings] succeeds. */
    val tabsLiveData: LiveData<Resource<*>> get() = tabs
    private val disposables = CompositeDisposable()
    private var cwtMode = false

    fun getSession(): DataManager = dataManager

    fun fetchOrgSettings(deviceId: String, timeZone: String) {
        tabs.value = Resource(ResourceStatus.LOADING, null, null)
        disposables.add(dataManager.fetchOrgSettings(deviceId = deviceId, timezoneId = timeZone)
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())
            .subscribe({ tabs.value = Resource(ResourceStatus.SUCCESS, null, null) }, { tabs.value = error(it) }))
    }

    /** Called on every setup of the screen, so it posts nothing: [tabsLiveData] is posted once, by [fetchOrgSettings]. */
    @Suppress("UNUSED_PARAMETER")
    fun setTabs(environment: String) = Unit

    fun continueAsGuest(orgId: Int) {
        userLogin.value = Resource(ResourceStatus.LOADING, null, null)
        disposables.add(dataManager.continueAsGuest(orgId)
            .map { dataManager.saveLogin(it) ?: throw RetrofitException(it.get("message")?.asString, null, null, null, null) }
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())
            .subscribe({ userLogin.value = Resource(ResourceStatus.SUCCESS, it, null) }, { userLogin.value = error(it) }))
    }

    /** Checks whether [versionName] of the app built for [orgCode] must be updated. */
    fun setOrgCode(orgCode: String, versionName: String) {
        disposables.add(dataManager.checkForceUpdate(orgCode, versionName).subscribeOn(schedulers.io()).observeOn(schedulers.ui())
            .subscribe({ forceUpdate.value = ApiResult(true, it.data) }, { forceUpdate.value = ApiResult(false, null) }))
    }

    fun isLoggedIn() = dataManager.isLoggedIn()

    fun isTutor() = isLoggedIn() && dataManager.getCurrentUserType() == UserRole.TUTOR.value

    /** Guests explore the app as students do. */
    fun isStudent() = isLoggedIn() && dataManager.getCurrentUserType().let { it == UserRole.STUDENT.value || it == UserRole.GUEST.value }

    fun isParent() = isLoggedIn() && dataManager.getCurrentUserType() == UserRole.PARENT.value

    /** The tutors' marketing material (Grow) is open to every tutor. */
    fun hasMarketingAccess() = isTutor()

    /** A "chat with tutor" link opens the chats tab of the student home. */
    fun setCwtMode(on: Boolean) {
        cwtMode = on
    }

    fun shouldOpenChats() = cwtMode

    fun trackEvent(eventId: String, a: Any?, b: Any?, c: Any?, d: Any?) = Analytics.trackEvent(
        eventId, listOf(a, b, c, d).withIndex().filter { it.value != null }.associate { "param${it.index + 1}" to it.value },
        ValmeraApplication.context
    )

    private fun error(e: Throwable) = Resource(ResourceStatus.ERROR, null, ApiError(e as? RetrofitException))

    override fun onCleared() = disposables.clear()
}
