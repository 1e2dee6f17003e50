/*
 * Looks up the views of the notification composer in activity_create_notifications once, at
 * construction, and exposes them as read-only fields. inflate creates the detached tree and hands
 * its root to the private constructor. The initializers then search that root in declaration
 * order. The image area is built as a nested LayoutNotificationImageBinding from the layoutImage
 * include, so its parts are reached through that object rather than through root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.utils.CountProgressView

/** View binding of activity_create_notifications (hand-written): title, message, SMS, banner, landing, recipients, schedule. */
class ActivityCreateNotificationsBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val scrollView: ScrollView = root.findViewById(R.id.scrollView)!!
    val etTitle: EditText = root.findViewById(R.id.etTitle)!!
    val etMessage: EditText = root.findViewById(R.id.etMessage)!!
    val cbSendSms: CheckBox = root.findViewById(R.id.cbSendSms)!!
    val ivSmsInfo: View = root.findViewById(R.id.ivSmsInfo)!!
    /**
     * The declared type is the app's CountProgressView, so the XML must put that class or a
     * subclass at smsCountView. Any other class makes the cast throw during construction.
     */
    val smsCountView: CountProgressView = root.findViewById(R.id.smsCountView)!!
    val llIconPicker: View = root.findViewById(R.id.llIconPicker)!!
    val llTextPicker: View = root.findViewById(R.id.llTextPicker)!!
    /**
     * The nested binding gets the layoutImage view itself, not the activity root. If that id is
     * missing, !! throws before the nested constructor runs.
     */
    val layoutImage = LayoutNotificationImageBinding(root.findViewById(R.id.layoutImage)!!)
    val tvImageRatioOk: View = root.findViewById(R.id.tvImageRatioOk)!!
    val tvImageRatioWarning: View = root.findViewById(R.id.tvImageRatioWarning)!!
    val llLandingScreen: View = root.findViewById(R.id.llLandingScreen)!!
    val llSelectedLanding: View = root.findViewById(R.id.llSelectedLanding)!!
    val tvLandingScreen: TextView = root.findViewById(R.id.tvLandingScreen)!!
    val llRecipients: View = root.findViewById(R.id.llRecipients)!!
    val tvAddRecipients: View = root.findViewById(R.id.tvAddRecipients)!!
    val rvRecipients: RecyclerView = root.findViewById(R.id.rvRecipients)!!
    /**
     * Typed as CompoundButton, the shared base of Switch, SwitchCompat, CheckBox and ToggleButton.
     * The XML can therefore use any of those at swSchedule without a change here.
     */
    val swSchedule: CompoundButton = root.findViewById(R.id.swSchedule)!!
    val llScheduleTime: View = root.findViewById(R.id.llScheduleTime)!!
    val llDateTime: View = root.findViewById(R.id.llDateTime)!!
    val tvDateTime: TextView = root.findViewById(R.id.tvDateTime)!!
    /**
     * Typed TextView so its label can be set. A Button in the XML also passes the cast, because
     * Button extends TextView.
     */
    val btnSend: TextView = root.findViewById(R.id.btnSend)!!

    companion object {
        /**
         * The only factory. The private constructor means every instance starts from a freshly
         * inflated activity_create_notifications.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityCreateNotificationsBinding(inflater.inflate(R.layout.activity_create_notifications, null, false))
    }
}
