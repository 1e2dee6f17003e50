/*
 * Binds a full-screen layout with a single image view; inflate creates it without a parent and
 * passes it to bind, which can also wrap an already inflated view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import co.valmera.app.R

/** View binding of layout/full_screen (hand-written). */
class FullScreenBinding private constructor(val root: View) {
    val fullScreenImage: ImageView = root.findViewById(R.id.fullScreenImage)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.full_screen, null, false))

        fun bind(view: View) = FullScreenBinding(view)
    }
}
