/*
 * Wraps the inflated leader_board tree and resolves the toolbar, the ViewPager, its TabLayout and
 * the included share button once, at construction. The only way in is inflate, which builds a
 * parentless tree for the private constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import com.google.android.material.tabs.TabLayout

/** View binding of layout/leader_board (hand-written): the pages, their tabs and the included share button. */
class LeaderBoardBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val viewPagerLeaderboard: ViewPager = root.findViewById(R.id.viewPagerLeaderboard)!!
    val tabLayout: TabLayout = root.findViewById(R.id.tabLayout)!!
    /**
     * The nested binding runs its lookups from the include's own root, so shareButton, shareIcon
     * and shareText are found only inside that include. A missing id throws here, while this
     * binding is being constructed.
     */
    val clShareWhatsappButton = ClShareWhatsappButton(root.findViewById(R.id.clShareWhatsappButton)!!)

    /** The included layout_share_button. */
    class ClShareWhatsappButton(val root: View) {
        val shareButton: View = root.findViewById(R.id.shareButton)!!
        val shareIcon: ImageView = root.findViewById(R.id.shareIcon)!!
        val shareText: TextView = root.findViewById(R.id.shareText)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = LeaderBoardBinding(inflater.inflate(R.layout.leader_board, null, false))
    }
}
