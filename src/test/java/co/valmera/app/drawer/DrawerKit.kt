package co.valmera.app.drawer

import android.app.Activity
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app

/** Shared set-up of the drawer tests: a seeded user signed in, the home login sends them to, its drawer's options. */
internal object DrawerKit {
    const val TUTOR = "9876500003"
    const val PARENT = "9876500002"

    /** Signs in the user with this mobile (as a verified profile token would). */
    fun signIn(mobile: String) {
        AppDriver.backend.trustProfileToken("drawer-$mobile", mobile)
        val session = app.getDataManager()
        session.saveLogin(session.login(null, null, 0, 0, null, "drawer-$mobile", null).blockingGet())
    }

    /** The home the login landing screen sends the signed-in user to, with its drawer open and its options loaded. */
    fun landOnHome(): Activity {
        val home = AppDriver.follow(LoginKit.opened(LoginKit.launchLanding()).single())
        home.findViewById<DrawerLayout>(R.id.drawerLayout)!!.openDrawer(GravityCompat.START, false)
        AppDriver.settle { optionNames(home).isNotEmpty() && !home.isProgressShowing() }
        return home
    }

    private fun options(home: Activity): List<TextView> {
        val list = home.findViewById<RecyclerView>(R.id.rvOptions)!!
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    fun optionNames(home: Activity) = options(home).map { it.text.toString() }

    fun tapOption(home: Activity, name: String) = options(home).single { it.text == name }.performClick()

    private fun Activity.isProgressShowing() = (this as co.valmera.app.ui.base.BaseActivity).isProgressShowing()
}
