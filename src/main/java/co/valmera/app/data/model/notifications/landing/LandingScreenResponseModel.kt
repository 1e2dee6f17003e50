package co.valmera.app.data.model.notifications.landing

/** The landing screens a notification can open and how many notifications the tutor has sent. */
class LandingScreenResponseModel {
    var landingPages: ArrayList<LandingScreenModel>? = null
    var totalNotificationsSent: Int? = null
}
