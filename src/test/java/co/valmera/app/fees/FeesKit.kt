package co.valmera.app.fees

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.home.HomeActivity
import org.robolectric.Shadows.shadowOf

/** Shared set-up of the fee tests: a tutor's drawer option followed, the organisation's EzCredit set, a result handed back. */
internal object FeesKit {
    const val CARETAKER = "9876500351"

    /** The screen a drawer option of the signed-in tutor's home opens. */
    fun openFromDrawer(option: String): Activity {
        val home = AppDriver.launch(HomeActivity::class.java)
        home.findViewById<DrawerLayout>(R.id.drawerLayout)!!.openDrawer(GravityCompat.START, false)
        AppDriver.settle { option in DrawerKit.optionNames(home) }
        DrawerKit.tapOption(home, option)
        return AppDriver.follow(AppDriver.nextStarted(home)!!)
    }

    /** Sets the organisation's EzCredit EMI on (1) or off (0) on the server, as the signed-in tutor. */
    fun setEzCredit(flag: Int) {
        val store = app.getDataManager()
        store.updateEzEmiAvailability(AppDriver.backend.feeSettings()["id"].asInt, flag, store.getOrgId()).blockingGet()
    }

    /** Starts the screen [from] started for a result, lets [act] finish it, and hands its result back to [from]. */
    fun <T : Activity> roundTrip(from: Activity, act: (T) -> Unit): T {
        val started = AppDriver.nextStarted(from)!!
        @Suppress("UNCHECKED_CAST") val screen = AppDriver.follow(started) as T
        act(screen)
        AppDriver.settle { screen.isFinishing }
        shadowOf(from).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppDriver.settle(100)
        return screen
    }

    /** The view showing [text] under [root], or null. */
    fun withText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) withText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    fun Dialog.tap(text: String) = withText(window!!.decorView, text)!!.performClick()
}
