/*
 * Drives the tutor's test results screen, opened by test name with openResults, through the
 * fragments it swaps in; shown returns the fragment currently displayed. The online test checks
 * the stats header and the first student row, then waits for a later page of marks to arrive as
 * the list reaches its end. The offline test enters max marks, then each student's marks, and
 * confirms the sheet. It then checks the stats and the backend fake. Last, it deletes the test
 * through the menu and a confirm dialog, then checks the result code and that the fake holds
 * neither the test nor its marks.
 */
package co.valmera.app.tests

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.login.LoginKit.app
import co.valmera.app.tests.TestResultsKit.openResults
import co.valmera.app.tests.TestResultsKit.shown
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.tutor.testdetails.StudentMarkAdapter
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A test's results from the tutor's drawer, marks of an offline test, deleting a test. */
@RunWith(RobolectricTestRunner::class)
class TestPerformanceTest {

    @Test
    fun tutorOpensAnOnlineTestsResults_theStatsShowTheBatchsMarks() {
        val results = openResults("Kinematics unit test")
        val stats = shown<TestStatsFragment>(results)
        // The header reads name, total students, appeared students, max marks, average marks and
        // average grade, in that order.
        assertEquals(listOf("Kinematics unit test", "22", "2", "50.00", "44.50", "B"),
            listOf(stats.tv_test_name, stats.tv_total_students, stats.tv_appeared_students, stats.tv_total_marks, stats.tv_avg_marks,
                stats.tv_avg_grade).map { it!!.text.toString() })
        val rows = stats.rv_students_marks!!
        // Rows are bound asynchronously, and findViewHolderForAdapterPosition returns null for
        // positions not yet laid out.
        AppDriver.settle { rows.childCount >= 2 }
        val first = rows.findViewHolderForAdapterPosition(0) as StudentMarkAdapter.Holder
        assertEquals(listOf("Asha Student", "42"), listOf(first.name.text.toString(), first.marks.text.toString()))
        // The next page follows as the list reaches its end: the top scorer, the batch's 22nd student, shows.
        assertTrue(AppDriver.settle { (rows.adapter as StudentMarkAdapter).getMarks().any { it.name == "Kiran Student" && it.marks == 47.0 } })
    }

    @Test
    fun tutorUploadsTheMarksOfAnOfflineTest_thenDeletesTheTest() {
        val results = openResults("Optics class test")
        var editor = shown<EditTestMarksFragment>(results)
        // Max marks come first: uploading them swaps in a new editor with a row per student.
        editor.et_total_marks.setText("40")
        editor.b_upload_marks.performClick()
        // Waits until the frame holds a different fragment; otherwise shown could return the old
        // editor.
        AppDriver.settle { results.supportFragmentManager.findFragmentById(R.id.frame_layout) !== editor }
        editor = shown(results)
        assertTrue(AppDriver.settle { editor.rv_students_marks.childCount >= 2 })
        (0..1).forEach { (editor.rv_students_marks.findViewHolderForAdapterPosition(it) as StudentMarkAdapter.Holder).marks.setText(listOf("35", "28")[it]) }
        // The second upload, with marks filled in, opens a confirmation sheet instead of saving at
        // once.
        editor.b_upload_marks.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet counts 22 students present.
        assertEquals("22", sheet.findViewById<android.widget.TextView>(R.id.tv_num_present).text.toString())
        sheet.findViewById<View>(R.id.btn_bottom_sheet_save).performClick()
        val stats = shown<TestStatsFragment>(results)
        assertEquals(app.getString(R.string.marks_uploaded_successfully_exclamation), ShadowToast.getTextOfLatestToast())
        // The average of the two entered marks: (35 + 28) / 2 = 31.50.
        assertEquals("31.50", stats.tv_avg_marks!!.text.toString())
        // The fake holds marks by student id; the first two rows belong to students 101 and 111.
        assertEquals(mapOf(101 to 35.0, 111 to 28.0), AppDriver.backend.heldMarks(9103))

        shadowOf(results).clickMenuItem(R.id.option_delete)
        // Gives the confirmation dialog fragment time to show before its dialog is read.
        AppDriver.settle(200)
        val confirm = (results.supportFragmentManager.findFragmentByTag(CommonMessageDialog.TAG) as CommonMessageDialog).dialog as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle { results.isFinishing }
        assertEquals(app.getString(R.string.test_deletion_successful_exclamation), ShadowToast.getTextOfLatestToast())
        // After the deletion, the screen finishes with result code 4544.
        assertEquals(4544, shadowOf(results).resultCode)
        assertNull(AppDriver.backend.heldBatchTest(9103))
        // Deleting the test removes its held marks as well.
        assertEquals(emptyMap<Int, Double>(), AppDriver.backend.heldMarks(9103))
    }
}
