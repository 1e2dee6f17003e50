package mvp

/** Loads the screens a notification can open. */
interface LandingPresenter<V : LandingView> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchLandingScreens()
}
