/*
 * Exposes the login bottom sheet's ViewPager and its primary and secondary buttons. inflate goes
 * through bind, so a view inflated elsewhere gets the same lookups. bind does not check which
 * layout the view came from, only that the three ids exist with compatible types.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R

/** View binding of activity_login_bottom_sheet (hand-written). */
class ActivityLoginBottomSheetBinding private constructor(val root: View) {
    val viewPager: ViewPager = root.findViewById(R.id.viewPager)!!
    val primaryButton: View = root.findViewById(R.id.primaryButton)!!
    val secondaryButton: View = root.findViewById(R.id.secondaryButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_login_bottom_sheet, null, false))

        fun bind(view: View) = ActivityLoginBottomSheetBinding(view)
    }
}
