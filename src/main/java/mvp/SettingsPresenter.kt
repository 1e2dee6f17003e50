package mvp

import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.utils.AppConstants
import com.google.gson.JsonObject
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * [MvpPresenter] of the settings screen. Push and the two tri-states belong to the account and live on the server
 * (`push`, `triState`, `secondTriState`: 1 yes, 0 no, -1 not offered); sound, auto picture-in-picture and the two
 * in-app notification rows are this device's settings. Signing out ends the server session, then goes through
 * [ValmeraApplication.signOut], which wipes the stored session and restarts the app at its launcher, the login.
 */
class SettingsPresenter<V : MvpView>(
    private val app: ValmeraApplication,
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : MvpPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private var accountSettings = JsonObject()
    private var signingOut = false

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        disposables.clear()
        view = null
    }

    override fun loadSettings() = call(dataManager.fetchUserSettings(), { accountSettings = it; view?.refreshSettings() }) {
        view?.refreshSettings()
    }

    override fun isPushEnabled(): Boolean = accountSetting(KEY_PUSH) == AppConstants.TriState.YES.value

    override fun setPushEnabled(enabled: Boolean) {
        if (enabled != isPushEnabled()) updateAccount(KEY_PUSH, enabled) { view?.updatePushToggle() }
    }

    override fun getTriState(): Int = accountSetting(KEY_TRI_STATE)

    override fun enableTriState(enabled: Boolean) {
        if (enabled != (getTriState() == AppConstants.TriState.YES.value)) {
            updateAccount(KEY_TRI_STATE, enabled) { view?.updateTriStateToggle() }
        }
    }

    override fun getSecondTriState(): Int = accountSetting(KEY_SECOND_TRI_STATE)

    override fun isSoundEnabled(): Boolean = dataManager.isSoundEnabled()

    override fun setSoundEnabled(enabled: Boolean) = dataManager.setSoundEnabled(enabled)

    override fun isAutoPipEnabled(): Boolean = dataManager.isAutoPipEnabled()

    override fun setAutoPip(enabled: Boolean) = dataManager.setAutoPipEnabled(enabled)

    override fun getFirstOption(): Boolean = dataManager.getNotificationOption(1)

    override fun setFirstOption(enabled: Boolean) = dataManager.setNotificationOption(1, enabled)

    override fun getSecondOption(): Boolean = dataManager.getNotificationOption(2)

    override fun setSecondOption(enabled: Boolean) = dataManager.setNotificationOption(2, enabled)

    override fun isGuestUser(): Boolean = getUserRole() == AppConstants.UserRole.GUEST.value

    override fun isUserTutor(): Boolean = getUserRole() == AppConstants.UserRole.TUTOR.value

    override fun isUserLoggedIn(): Boolean = dataManager.isLoggedIn()

    override fun isRegisteredUser(): Boolean = dataManager.isSignedUp()

    override fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    override fun getUserRole(): Int = dataManager.getCurrentUserType()

    /** Ends the session on the server, then here whatever the server answered. */
    override fun logout() {
        if (signingOut) return
        signingOut = true
        val signOut = {
            app.signOut()
            view?.onLogoutComplete()
        }
        call(dataManager.logout(), { signOut() }) { signOut() }
    }

    override fun updateSignOutState(signingOut: Boolean) {
        this.signingOut = signingOut
    }

    private fun accountSetting(key: String): Int =
        accountSettings.get(key)?.takeUnless { it.isJsonNull }?.asInt ?: AppConstants.TriState.INVALID.value

    /** Sends one account setting; the server's answer is the settings held from then on. */
    private fun updateAccount(key: String, enabled: Boolean, update: () -> Unit) {
        val value = if (enabled) AppConstants.TriState.YES.value else AppConstants.TriState.NO.value
        call(dataManager.updateUserSettings(JsonObject().apply { addProperty(key, value) }),
            { accountSettings = it; update() }) { update() }
    }

    private fun <T : Any> call(single: Single<T>, onSuccess: (T) -> Unit, onError: () -> Unit) {
        disposables.add(single.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ onSuccess(it) }, {
            ActivityUtils.logException(it)
            onError()
        }))
    }

    private companion object {
        const val KEY_PUSH = "push"
        const val KEY_TRI_STATE = "triState"
        const val KEY_SECOND_TRI_STATE = "secondTriState"
    }
}
