/*
 * A dialog asking the user to share the app, headed by the template's title or a fallback string.
 * Its share button does two things in order: it reports the analytics event, if the data carries
 * one, and then starts the system chooser from the host activity.
 */
package sharing

import android.app.Activity
import android.content.Context
import android.content.Intent
import analytics.Analytics
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** Asks the user to share the app; sharing opens the system share sheet with the message and reports the event. */
class AppSharingDialog private constructor(context: Context, data: AppSharingData, host: Activity) : AlertDialog(context) {

    init {
        setMessage(data.templateData()?.title ?: context.getString(R.string.home_share_app))
        // Tracking runs before the chooser opens and passes no extra properties. Data without
        // event data skips it.
        setButton(BUTTON_POSITIVE, context.getString(R.string.home_share)) { _, _ ->
            data.getAnalyticsEventData()?.let { Analytics.trackEvent(it.eventName, emptyMap(), host) }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, data.getShareMessage())
            // The chooser starts from the host activity rather than from the dialog's context.
            host.startActivity(Intent.createChooser(send, null))
        }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ -> }
    }

    companion object {
        fun newInstance(context: Context, data: AppSharingData, host: Activity): AppSharingDialog =
            AppSharingDialog(context, data, host)
    }
}
