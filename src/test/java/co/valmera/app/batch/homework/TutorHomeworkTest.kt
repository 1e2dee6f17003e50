/*
 * Tests the tutor's homework detail screen. The first test reaches it from the drawer through the
 * batch's homework list, changes a student's status and deletes the homework, checking each change
 * on screen and in the test backend. The second test routes the app through a CuttableLink proxy,
 * pointing the valmera.baseUrl system property at it. The proxy answers 503 to any request
 * containing a chosen text, which exercises the load error for an unknown homework and a failed
 * second page. The property and the proxy are both restored in finally, so later tests reach the
 * backend directly.
 */
package co.valmera.app.batch.homework

import android.os.Looper
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.batch.homework.TutorHomeworkKit.CuttableLink
import co.valmera.app.batch.homework.TutorHomeworkKit.firstOf
import co.valmera.app.batch.homework.TutorHomeworkKit.openHomework
import co.valmera.app.batch.homework.TutorHomeworkKit.rows
import co.valmera.app.batch.homework.TutorHomeworkKit.signInTutor
import co.valmera.app.batch.homework.TutorHomeworkKit.text
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkListActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The tutor's homework screen reached from the drawer, and its error paths. */
@RunWith(RobolectricTestRunner::class)
class TutorHomeworkTest {

    /**
     * The cast throws if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun tutorOpensHomeworkFromTheDrawer_changesAStatus_deletesIt() {
        signInTutor()
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, "Physics Class 10: Homework")
        val list = AppDriver.follow(AppDriver.nextStarted(home)!!) as HomeworkListActivity
        val titles = list.findViewById<ListView>(R.id.lv_homework)!!
        // Waits until the list's adapter has items. A missing adapter counts as zero.
        AppDriver.settle { (titles.adapter?.count ?: 0) > 0 }
        // single finds the one position whose item equals the title, and fails if there are none
        // or several.
        val motion = (0 until titles.adapter.count).single { titles.adapter.getItem(it) == "Motion graphs" }
        // The click is sent without a view and with id 0. Only the position matters here.
        titles.performItemClick(null, motion, 0)

        val screen = AppDriver.follow(AppDriver.nextStarted(list)!!) as HomeworkDetailActivity
        val topic = screen.findViewById<TextView>(R.id.tvHomeworkTopic)!!
        // Waits for both student rows, no progress indicator and a loaded topic before reading any
        // text.
        AppDriver.settle { rows(screen).size == 2 && !screen.isProgressShowing() && topic.text.isNotEmpty() }
        assertEquals("Motion graphs", topic.text.toString())
        assertEquals(listOf("Asha Student" to "Pending", "Aarav Mehta" to "Pending"),
            rows(screen).map { it.text(R.id.tv_student_name) to it.text(R.id.tv_hw_status) })

        rows(screen)[0].performClick()
        // Ticks the first check box in the status dialog. The backend's smsSent flag, checked
        // below, shows its effect.
        latestDialog().window!!.decorView.firstOf(CheckBox::class.java)!!.isChecked = true
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.settle { rows(screen).firstOrNull()?.text(R.id.tv_hw_status) == "Approved" })
        // single requires exactly one stored submission for the homework.
        val held = AppDriver.backend.homeworkWithId(102)!!.getAsJsonArray("submissions").single().asJsonObject
        assertEquals(listOf(501, "approved", true), listOf(held["studentId"].asInt, held["status"].asString, held["smsSent"].asBoolean))
        assertEquals(app.getString(R.string.hw_status_updated_sms), ShadowToast.getTextOfLatestToast())

        // Menu option_1 deletes the homework once the confirmation's positive button is pressed.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.settle { screen.isFinishing })
        assertNull(AppDriver.backend.homeworkWithId(102))
    }

    @Test
    fun serverErrorsShowErrorLoading_pagingGoesOnAfterAFailedPage() {
        // Any request whose path or query contains "offset=20" gets a 503. With 20 rows to a page,
        // that is the second page.
        val link = CuttableLink(AppDriver.backend.baseUrl()).apply { cut = "offset=20" }
        System.setProperty("valmera.baseUrl", link.baseUrl)
        try {
            signInTutor()
            // No rows are expected for this id, so the rows are not waited for.
            openHomework(999, waitForRows = false)
            assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_loading) })

            // Clears the toast record, so the later error check cannot be met by this earlier
            // toast.
            ShadowToast.reset()
            val screen = openHomework(101)
            val list = screen.findViewById<RecyclerView>(R.id.rv_hw_status)!!
            // Only the first page of 20 has loaded.
            assertEquals(20, list.adapter!!.itemCount)

            // Jumping to the top before the last row makes each call produce a scroll onto the
            // end, even when the list is already there. The 100 ms of idling lets the scroll
            // listeners run.
            fun scrollToEnd() {
                list.scrollToPosition(0)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                list.scrollToPosition(19)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            scrollToEnd()
            assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_loading) })
            // The failed page adds no rows.
            assertEquals(20, list.adapter!!.itemCount)

            // With the cut lifted, scrolling again reloads the page, bringing the count to 21.
            link.cut = null
            scrollToEnd()
            assertTrue(AppDriver.settle { list.adapter!!.itemCount == 21 })
        } finally {
            System.setProperty("valmera.baseUrl", AppDriver.backend.baseUrl())
            link.stop()
        }
    }
}
