package co.valmera.app.tests

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.home.HomeKit
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity

/** Shared steps of the area-05 tests: a student's home card, a tutor's drawer option, a view found by its text. */
internal object TestsKit {

    /** The text view showing [text] in [activity]'s window, or null. */
    fun textView(activity: Activity, text: String): TextView? {
        fun find(view: View): TextView? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)
    }

    /** The seeded student's results of a store test, opened from its card on the home tab, loaded. */
    fun openResultsFromHomeCard(card: String): StoreTestStatsActivity {
        HomeKit.signIn()
        val home = HomeKit.launchHome()
        AppDriver.settle { textView(home, card) != null }
        textView(home, card)!!.performClick()
        val stats = AppDriver.follow(AppDriver.nextStarted(home)!!) as StoreTestStatsActivity
        AppDriver.settle { stats.binding.tvTestName.text.isNotEmpty() }
        return stats
    }

    /** The screen the tutor's drawer option [name] opens. */
    fun openTutorOption(name: String): Activity {
        DrawerKit.signIn(DrawerKit.TUTOR)
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, name)
        return AppDriver.follow(AppDriver.nextStarted(home)!!)
    }
}
