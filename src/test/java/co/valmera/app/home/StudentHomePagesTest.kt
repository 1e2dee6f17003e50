/*
 * Checks the Batches and Store pages and where a batch notification lands. openTab clears earlier
 * starts and taps the bottom-bar item whose view id equals the tab index. It then waits for the
 * pager's fragment at that index to render the expected text and returns that text's parent as the
 * row. lines() then reads every TextView in the row in tree order. The notification test launches
 * the home directly with notification extras rather than through the landing.
 */
package co.valmera.app.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.home.HomeKit.launchHome
import co.valmera.app.home.HomeKit.signIn
import co.valmera.app.home.HomeKit.takeStarted
import co.valmera.app.ui.student.home.StudentHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The student home's Batches and Store pages, and a batch notification's target. */
@RunWith(RobolectricTestRunner::class)
class StudentHomePagesTest {

    /**
     * Collects TextViews depth-first in child order. A null view yields an empty list, so settle
     * can poll before the page's view exists.
     */
    private fun texts(view: View?): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens the tab at [index] and waits for its page to show [text]; the row holding it. */
    private fun StudentHomeActivity.openTab(index: Int, text: String): View {
        takeStarted()
        // Bottom-bar items are looked up by an id equal to their index, so tab 1 is view id 1.
        binding.bottomView.findViewById<View>(index)!!.performClick()
        val page = pagerAdapter.getItem(index)
        assertTrue(AppDriver.settle { texts(page.view).any { it.text == text } })
        // The row is the TextView's direct parent, and lines() reads every text inside it.
        return texts(page.view).first { it.text == text }.parent as View
    }

    private fun View.lines() = texts(this).map { it.text.toString() }

    @Test
    fun batchesPageListsTheStudentsBatches_aTapOpensTheBatch() {
        signIn()
        val home = launchHome()
        val row = home.openTab(1, "Physics Class 10")
        assertEquals(listOf("Physics Class 10", "Tutor: Ravi Tutor"), row.lines())
        row.performClick()
        // The tap's start is the next one on the list, since openTab already drained the older
        // ones.
        val opened = AppDriver.nextStarted(home)!!
        assertEquals("co.valmera.app.ui.student.batchdetails.BatchDetailsActivity", opened.component!!.className)
        // The batch is passed by its code, not its title.
        assertEquals("phy10", opened.getStringExtra("PARAM_BATCH_CODE"))
    }

    @Test
    fun batchNotificationOpensThatBatchsScreen() {
        signIn()
        // The type extra selects the notification's handling, and param_json_object carries the
        // batch code as JSON.
        val home = AppDriver.launch(StudentHomeActivity::class.java, Intent().putExtra("type", "BATCH_ANNOUNCEMENT")
            .putExtra("param_json_object", """{"batchCode":"phy10"}"""))
        // The home may also open the student's pending feedback or chat categories, in any order.
        val started = mutableListOf<Intent>()
        val batchScreen = "co.valmera.app.ui.student.batchdetails.BatchDetailsActivity"
        // Each poll drains the new starts into started, so a start seen in an early round is not
        // lost before the batch screen turns up.
        assertTrue(AppDriver.settle { started += home.takeStarted(); started.any { it.component!!.className == batchScreen } })
        val opened = started.single { it.component!!.className == batchScreen }
        // The announcement opens the batch on its announcement-history tab.
        assertEquals(listOf("phy10", "AnnouncementHistoryFragment"),
            listOf(opened.getStringExtra("PARAM_BATCH_CODE"), opened.getStringExtra("PARAM_BATCH_TAB_NAME")))
    }

    @Test
    fun storePageListsTheCourses_aTapOpensItsCheckout() {
        signIn()
        val home = launchHome()
        val row = home.openTab(2, "Class 10 Science Revision")
        // The price as the Store row shows it, with two decimals.
        assertEquals(listOf("Class 10 Science Revision", "₹299.00"), row.lines())
        row.performClick()
        val opened = AppDriver.nextStarted(home)!!
        // Tapping a Store row opens this bundle-course screen with the course's numeric id.
        assertEquals("co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity", opened.component!!.className)
        assertEquals(42, opened.getIntExtra("COURSE_ID", 0))
    }
}
