package mvp

import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel

/** The landing-screen chooser as its presenter sees it. */
interface LandingView {
    fun showLandingScreens(model: LandingScreenResponseModel?)
}
