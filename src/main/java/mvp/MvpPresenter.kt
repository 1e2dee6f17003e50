package mvp

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** The presenter of the settings screen: the user's settings, who the user is, and signing out. */
interface MvpPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun isGuestUser(): Boolean
    fun loadSettings()
    fun isPushEnabled(): Boolean
    fun setPushEnabled(enabled: Boolean)
    fun isSoundEnabled(): Boolean
    fun setSoundEnabled(enabled: Boolean)
    fun getTriState(): Int
    fun enableTriState(enabled: Boolean)
    fun isAutoPipEnabled(): Boolean
    fun setAutoPip(enabled: Boolean)
    fun isUserTutor(): Boolean
    fun isUserLoggedIn(): Boolean
    fun getSecondTriState(): Int
    fun getFirstOption(): Boolean
    fun setFirstOption(enabled: Boolean)
    fun getSecondOption(): Boolean
    fun setSecondOption(enabled: Boolean)
    fun isRegisteredUser(): Boolean
    fun getOrganizationDetails(): OrganizationDetails?
    fun getUserRole(): Int
    fun logout()
    fun updateSignOutState(signingOut: Boolean)
}
