/*
 * A tutor's login details with profile and premium state. tutorId, experience and premiumStatus
 * start at -1, and the other fields start as null.
 */
package co.valmera.app.data.model.login_signup_otp

class TutorLoginDetails : UserLoginDetails() {
    var tutorId: Int = -1
    var qualification: String? = null
    var experience: Int = -1
    var premiumExpiry: Long? = null
    var premiumStatus: Int = -1
    var premiumType: String? = null
    var upgradeToProModel: UpgradeToProModel? = null
}
