package g9

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R

/** Explains where the one-time code was sent: the organisation's [heading] and [description]. */
class ContactInfoDialog(context: Context, description: String?, heading: String?) : AlertDialog(context) {
    init {
        setTitle(heading ?: context.getString(R.string.otp_info_title))
        setMessage(description ?: context.getString(R.string.otp_info_message))
        setButton(BUTTON_POSITIVE, context.getString(R.string.login_ok)) { _, _ -> dismiss() }
    }
}
