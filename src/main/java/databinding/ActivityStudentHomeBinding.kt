/*
 * Binds the student home screen: the home pager and its tabs, the bottom navigation, the floating
 * button and an included sticky card. inflate builds the layout without a parent and the
 * constructor looks up each view once; the card's views are looked up inside the card through its
 * own holder.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

/** View binding of activity_student_home (written by hand). */
class ActivityStudentHomeBinding private constructor(val root: View) {

    val viewPagerHome: ViewPager = root.findViewById(R.id.viewPagerHome)!!
    val tabLayout: TabLayout = root.findViewById(R.id.tabLayout)!!
    val bottomView: BottomNavigationView = root.findViewById(R.id.bottomView)!!
    val fab: FloatingActionButton = root.findViewById(R.id.fab)!!
    /**
     * The include is found by clStickyCard, the id its root carries here, and that same view
     * becomes the holder's root.
     */
    val layoutStickyCard = LayoutStickyCard(root.findViewById<View>(R.id.clStickyCard)!!)

    /** The included layout_sticky_card; its root is [clStickyCard]. */
    class LayoutStickyCard(val root: View) {
        // The same object as root, exposed again under the card's id.
        val clStickyCard: View = root
        val tvTitle: TextView = root.findViewById(R.id.tvTitle)!!
        val tvEmblem: TextView = root.findViewById(R.id.tvEmblem)!!
        val tvBuyNow: TextView = root.findViewById(R.id.tvBuyNow)!!
        val ivCourse: ImageView = root.findViewById(R.id.ivCourse)!!
        val ivClose: View = root.findViewById(R.id.ivClose)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityStudentHomeBinding(inflater.inflate(R.layout.activity_student_home, null, false))
    }
}
