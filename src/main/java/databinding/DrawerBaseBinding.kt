/*
 * Binds the navigation drawer panel: an options list, profile and child pictures, name, bio and
 * subadmin texts, the premium expiry, several containers and a guest login button. Only bind
 * exists, so the panel must already be inflated, and each lookup searches the given view's subtree
 * once.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of drawer_base (written by hand); the home that holds the drawer binds it from the included panel. */
class DrawerBaseBinding private constructor(val root: View) {

    val rvOptions: RecyclerView = root.findViewById(R.id.rvOptions)!!
    val ivProfilePic: ImageView = root.findViewById(R.id.ivProfilePic)!!
    val ivChildPic: ImageView = root.findViewById(R.id.ivChildPic)!!
    val tvName: TextView = root.findViewById(R.id.tvName)!!
    val tvBio: TextView = root.findViewById(R.id.tvBio)!!
    val tvSubadmin: TextView = root.findViewById(R.id.tvSubadmin)!!
    val tvPremiumExpiry: TextView = root.findViewById(R.id.tvPremiumExpiry)!!
    val llAppLinkContainer: View = root.findViewById(R.id.llAppLinkContainer)!!
    val llAppRateContainer: View = root.findViewById(R.id.llAppRateContainer)!!
    val llClose: View = root.findViewById(R.id.llClose)!!
    val llGuestLoginContainer: View = root.findViewById(R.id.llGuestLoginContainer)!!
    val llLockedAccountSection: View = root.findViewById(R.id.llLockedAccountSection)!!
    val llPremiumAccountSection: View = root.findViewById(R.id.llPremiumAccountSection)!!
    val spinnerChildren: View = root.findViewById(R.id.spinnerChildren)!!
    val btnGuestLogin: View = root.findViewById(R.id.btnGuestLogin)!!

    companion object {
        /**
         * view must be the panel's root or an ancestor holding each id; findViewById returns the
         * first match it finds, so the same id elsewhere in a larger tree could be picked instead.
         */
        fun bind(view: View) = DrawerBaseBinding(view)
    }
}
