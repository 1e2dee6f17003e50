package co.valmera.app.data.model.login_signup_otp

/** The organisation block of the login and org-details responses (Gson). */
class OrganizationDetails {
    @get:JvmName("getIsNotificationPanel")
    var isNotificationPanel: Int = 0

    @get:JvmName("getIsVoiceNotes")
    var isVoiceNotes: Int = 0
}
