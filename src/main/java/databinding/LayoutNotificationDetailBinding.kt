/*
 * Binds the notification detail view: status, type, message and date texts, a date view, an icon
 * and an image. The constructor is public, so any already inflated view holding these ids can be
 * wrapped, and each lookup throws if its id is missing.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.valmera.app.R

/** View binding of layout_notification_detail (hand-written): one notification's status, title, message, date and images. */
class LayoutNotificationDetailBinding(val root: View) {
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)!!
    val tvType: TextView = root.findViewById(R.id.tvType)!!
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)!!
    val tvDate: TextView = root.findViewById(R.id.tvDate)!!
    val viewDate: View = root.findViewById(R.id.viewDate)!!
    val ivIcon: ImageView = root.findViewById(R.id.ivIcon)!!
    val ivImage: ImageView = root.findViewById(R.id.ivImage)!!
}
