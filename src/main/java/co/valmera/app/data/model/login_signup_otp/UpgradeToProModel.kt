package co.valmera.app.data.model.login_signup_otp

/** A tutor's upgrade offer of the profile response; parsed and kept, no member is read. */
class UpgradeToProModel
