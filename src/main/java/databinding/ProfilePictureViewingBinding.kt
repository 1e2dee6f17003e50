/*
 * Inflates profile_picture_viewing with no parent and resolves its single ImageView once, throwing
 * during construction if profileImage is absent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import co.valmera.app.R

/** View binding of layout/profile_picture_viewing (hand-written). */
class ProfilePictureViewingBinding private constructor(val root: View) {
    val profileImage: ImageView = root.findViewById(R.id.profileImage)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = ProfilePictureViewingBinding(inflater.inflate(R.layout.profile_picture_viewing, null, false))
    }
}
