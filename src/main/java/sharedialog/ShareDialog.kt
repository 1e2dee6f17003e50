/*
 * An alert dialog that shows a resource's template title and share message, with a cancel button
 * and, only when the listener reports share data, a share button that sends the message as plain
 * text through the system chooser.
 */
package sharedialog

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import sharing.ShareListener

/** Shares a resource: its title, then the system share sheet with the share message. */
class ShareDialog private constructor(context: Context, data: AppSharingData, listener: ShareListener) : AlertDialog(context) {

    init {
        setTitle(data.templateData()?.title)
        setMessage(data.getShareMessage())
        // Without share data the dialog offers only the cancel button.
        if (listener.hasShareData()) {
            setButton(BUTTON_POSITIVE, context.getString(R.string.home_share)) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, data.getShareMessage())
                // A null chooser title leaves the chooser's heading to the system.
                context.startActivity(Intent.createChooser(send, null))
            }
        }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ -> }
    }

    companion object {
        fun create(context: Context, data: AppSharingData, listener: ShareListener): ShareDialog = ShareDialog(context, data, listener)
    }
}
