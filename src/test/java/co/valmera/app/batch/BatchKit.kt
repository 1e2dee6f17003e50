package co.valmera.app.batch

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.ui.student.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment

/** Shared set-up of the batch tests: a tutor's drawer option opening a batch's details, and finding views by their text. */
internal object BatchKit {
    const val TUTOR = "9876500003"
    /** Co-owns phy10 without the right to manage its resources. */
    const val CO_OWNER = "9876500005"
    const val PHYSICS = "Physics Class 10: batch details"

    /** Signs the tutor in and opens the batch details their drawer option names, its resources loaded. */
    fun openFromDrawer(mobile: String = TUTOR, option: String = PHYSICS): BatchDetailsActivity {
        DrawerKit.signIn(mobile)
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, option)
        return loaded(AppDriver.follow(AppDriver.nextStarted(home)!!) as BatchDetailsActivity)
    }

    fun loaded(details: BatchDetailsActivity): BatchDetailsActivity {
        // Loaded: its rows, or the empty list's message, are shown.
        AppDriver.settle { (details.titles().isNotEmpty() || details.findViewById<View>(R.id.llNoResources)?.isShown == true)
            && !details.isProgressShowing() }
        return details
    }

    fun BatchDetailsActivity.resources() = supportFragmentManager.findFragmentById(R.id.batchDetailsContainer) as ResourcesFragment

    private fun Activity.rows(): List<View> =
        findViewById<RecyclerView>(R.id.recyclerView)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } } ?: emptyList()

    fun Activity.titles() = rows().map { it.findViewById<TextView>(R.id.tvTitle)!!.text.toString() }

    /** Taps the action [actionId] of the row titled [title]. */
    fun BatchDetailsActivity.tapRow(title: String, actionId: Int) =
        rows().single { it.findViewById<TextView>(R.id.tvTitle)!!.text == title }.findViewById<View>(actionId)!!.performClick()

    /** Taps the row titled [title] itself (a video's row plays it). */
    fun BatchDetailsActivity.tapRow(title: String) = rows().single { it.findViewById<TextView>(R.id.tvTitle)!!.text == title }.performClick()

    /** The view under [root] showing [text], tapped. */
    fun tapText(root: View, text: String) = find(root, text)!!.performClick()

    private fun find(view: View, text: String): View? = (view as? TextView)?.takeIf { it.text.toString() == text }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), text) } }
}
