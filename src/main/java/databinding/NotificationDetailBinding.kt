/*
 * Inflates notification_detail and resolves its toolbar, recipient list, creator label and detail
 * include once, when the binding is built. Each lookup uses !!, so a missing id throws during
 * construction.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of notification_detail (hand-written): the notification, its recipients and who created it. */
class NotificationDetailBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    /**
     * The include's view is handed to its own binding type.
     */
    val detailLayout = LayoutNotificationDetailBinding(root.findViewById(R.id.detailLayout)!!)
    val rvRecipients: RecyclerView = root.findViewById(R.id.rvRecipients)!!
    val tvCreatedBy: TextView = root.findViewById(R.id.tvCreatedBy)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = NotificationDetailBinding(inflater.inflate(R.layout.notification_detail, null, false))
    }
}
