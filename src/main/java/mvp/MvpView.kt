package mvp

/** The settings screen as its presenter sees it. */
interface MvpView {
    fun refreshSettings()
    fun updatePushToggle()
    fun updateSoundToggle()
    fun updateTriStateToggle()
    fun onLogoutComplete()
}
