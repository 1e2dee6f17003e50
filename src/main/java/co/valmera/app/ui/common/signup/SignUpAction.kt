package co.valmera.app.ui.common.signup

/** What the sign-up screen does after a successful submit: verify a contact first, or go home. */
enum class SignUpAction { OPEN_OTP, OPEN_HOME }
