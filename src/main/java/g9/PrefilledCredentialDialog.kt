package g9

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R

/** Offered when no code can be sent to a contact: log in with the other kind of contact, or try again. */
class PrefilledCredentialDialog(context: Context, message: String?, listener: CredentialEventListener) : AlertDialog(context) {

    interface CredentialEventListener {
        fun onUseCredentials()
        fun onRetry()
    }

    init {
        setMessage(message ?: context.getString(R.string.otp_not_sent_try_another_way))
        setButton(BUTTON_POSITIVE, context.getString(R.string.use_another_contact)) { _, _ -> listener.onUseCredentials() }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.login_retry)) { _, _ -> listener.onRetry() }
    }
}
