/*
 * Looks up the onboarding pager and its controls: a ViewPager, the app's PageIndicatorView, the
 * title and subtitle, and the Next, Skip and Get Started views. inflate runs through bind, so a
 * view inflated elsewhere gets the same seven lookups. The three controls are typed View, so only
 * clicks and visibility are available without a cast.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.utils.PageIndicatorView

/** View binding of layout/activity_new_onboarding (hand-written). */
class ActivityNewOnboardingBinding private constructor(val root: View) {
    val viewPager: ViewPager = root.findViewById(R.id.viewPager)!!
    val pageIndicator: PageIndicatorView = root.findViewById(R.id.pageIndicator)!!
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)!!
    val tvSubTitle: TextView = root.findViewById(R.id.tvSubTitle)!!
    val tvNext: View = root.findViewById(R.id.tvNext)!!
    val tvSkip: View = root.findViewById(R.id.tvSkip)!!
    val btnGetStarted: View = root.findViewById(R.id.btnGetStarted)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_new_onboarding, null, false))

        fun bind(view: View) = ActivityNewOnboardingBinding(view)
    }
}
