/*
 * Tests the homework student picker in two uses: choosing students of batch phy10, and approving a
 * submitted homework from its detail screen. The picker's rows are checkboxes in a RecyclerView.
 * The tests tick rows and press done, then check the result intent or the submission the backend
 * stores.
 */
package co.valmera.app.batch.homework

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.batch.homework.TutorHomeworkKit.openHomework
import co.valmera.app.batch.homework.TutorHomeworkKit.signInTutor
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Picking students for a homework, approving submitted homework; and their check. */
@RunWith(RobolectricTestRunner::class)
class SelectHomeworkStudentTest {

    /**
     * Waits until rows are laid out; each child is cast to CheckBox.
     */
    private fun boxes(screen: Activity): List<CheckBox> {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)!!
        AppDriver.settle { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it) as CheckBox }
    }

    @Test
    fun tutorPicksStudentsOfTheBatch() {
        signInTutor()
        val screen = AppDriver.launch(SelectHomeworkStudentActivity::class.java, Intent(app, SelectHomeworkStudentActivity::class.java)
            .putExtra("EXTRA_BATCH_CODE", "phy10").putExtra("EXTRA_TOTAL_STUDENTS_COUNT", 21))
        val boxes = boxes(screen)
        assertEquals("Asha Student", boxes[0].text.toString())

        screen.findViewById<android.view.View>(R.id.btnDone)!!.performClick()
        // Done with nothing ticked must only show a toast.
        assertEquals(app.getString(R.string.please_select_student), ShadowToast.getTextOfLatestToast())

        boxes[0].performClick()
        boxes[1].performClick()
        screen.findViewById<android.view.View>(R.id.btnDone)!!.performClick()
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Ticking the first two rows gives not all selected, ids 501 and 511 selected and none
        // unselected; the default true makes a missing extra fail.
        assertEquals(listOf<Any?>(false, arrayListOf(501, 511), arrayListOf<Int>()), listOf(result.getBooleanExtra("EXTRA_IS_ALL_SELECTED", true),
            result.getIntegerArrayListExtra("EXTRA_SELECTED_ITEMS"), result.getIntegerArrayListExtra("EXTRA_UNSELECTED_ITEMS")))
    }

    @Test
    fun tutorApprovesSubmittedHomework() {
        signInTutor()
        val detail = openHomework(101)
        detail.findViewById<android.view.View>(R.id.btn_edit_status)!!.performClick()
        // The detail screen starts the picker for a result, so its intent comes from the
        // for-result record.
        val approve = AppDriver.follow(shadowOf(detail).nextStartedActivityForResult.intent) as SelectHomeworkStudentActivity
        val aarav = boxes(approve).single { it.text == "Aarav Mehta" }
        aarav.performClick()
        approve.findViewById<android.view.View>(R.id.btnDone)!!.performClick()

        // Done opens a sheet; ticking SMS and applying must finish the picker with RESULT_OK.
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<CheckBox>(R.id.cb_send_sms)!!.isChecked = true
        sheet.findViewById<android.view.View>(R.id.btn_apply)!!.performClick()
        assertTrue(AppDriver.settle { approve.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(approve).resultCode)
        // Student 511's submission of homework 101 must then read approved with smsSent true.
        val held = AppDriver.backend.homeworkWithId(101)!!.getAsJsonArray("submissions").map { it.asJsonObject }
            .single { it["studentId"].asInt == 511 }
        assertEquals(listOf("approved", true), listOf(held["status"].asString, held["smsSent"].asBoolean))
    }
}
