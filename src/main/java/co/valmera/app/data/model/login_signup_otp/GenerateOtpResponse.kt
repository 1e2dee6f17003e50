package co.valmera.app.data.model.login_signup_otp

/** The generate-OTP answer: the session the code belongs to and whether typing it is allowed. */
class GenerateOtpResponse {
    var sessionId: Long = 0
    var isManualOtp: Int = 0
    var message: String? = null
}
