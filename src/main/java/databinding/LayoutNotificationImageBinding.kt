package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.valmera.app.R

/** View binding of layout_notification_image (hand-written): the notification's banner with its name and remove button. */
class LayoutNotificationImageBinding(val root: View) {
    val llPickImage: View = root.findViewById(R.id.llPickImage)!!
    val ivImage: ImageView = root.findViewById(R.id.ivImage)!!
    val ivImageType: ImageView = root.findViewById(R.id.ivImageType)!!
    val tvImageName: TextView = root.findViewById(R.id.tvImageName)!!
    val tvImageSize: View = root.findViewById(R.id.tvImageSize)!!
    val ivRemove: View = root.findViewById(R.id.ivRemove)!!
}
