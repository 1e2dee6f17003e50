/*
 * Holds the splash screen's logo and root layout views. inflate delegates to bind, so both paths
 * do the same two lookups. bind accepts any view and throws if ivLogo or clRootLayout is missing
 * from it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import co.valmera.app.R

/** View binding of layout/activity_ksplash (hand-written). */
class ActivityKsplashBinding private constructor(val root: View) {
    val ivLogo: ImageView = root.findViewById(R.id.ivLogo)!!
    val clRootLayout: View = root.findViewById(R.id.clRootLayout)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_ksplash, null, false))

        fun bind(view: View) = ActivityKsplashBinding(view)
    }
}
