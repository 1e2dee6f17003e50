/*
 * Sets the attempts and end time of an imported free test through the screen a tutor drawer option
 * opens, then presses Done and reads the free test that the backend fake holds. Values are entered
 * through bottom sheets and the platform date and time pickers. sheet waits for a tagged
 * fragment's view before returning it, because clicks show the sheets asynchronously. Order
 * matters: the end-time pick opens a date dialog, and the time dialog follows only after the date
 * dialog's OK. The save sheet appears only after Done, and dismissing that sheet closes the
 * screen.
 */
package co.valmera.app.tests

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.tests.TestsKit.openTutorOption
import co.valmera.app.ui.common.freeresources.freetest.addtests.ImportTestTimelineActivity
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestSaveBottomSheet
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** A tutor sets the times and attempts of an imported free test from the drawer. */
@RunWith(RobolectricTestRunner::class)
class ImportTestTimelineTest {

    private fun ImportTestTimelineActivity.sheet(tag: String): BottomSheetDialogFragment {
        // findFragmentByTag can return a fragment before its view exists; waiting for view != null
        // lets callers use requireView without it throwing.
        AppDriver.settle { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return supportFragmentManager.findFragmentByTag(tag) as BottomSheetDialogFragment
    }

    @Test
    fun tutorSetsTheEndTimeAndAttempts_theServerHoldsThem() {
        val screen = openTutorOption("Free test times: Algebra quiz") as ImportTestTimelineActivity
        // The drawer option's text carries the test's name, which the screen shows as its title.
        assertEquals("Algebra quiz", screen.findViewById<android.widget.TextView>(R.id.tvName)!!.text.toString())
        assertTrue(screen.findViewById<android.view.View>(R.id.tvEndTime)!!.isShown)

        screen.findViewById<android.view.View>(R.id.layoutAttempts)!!.performClick()
        val attempts = screen.sheet("FreeTestCountBottomSheet").requireView()
        // The count typed here is what tvAttempts shows after the sheet's Done and what the server
        // ends up holding.
        attempts.findViewById<EditText>(R.id.etAttempts)!!.setText("3")
        attempts.findViewById<android.view.View>(R.id.btnAttemptsDone)!!.performClick()
        assertEquals("3", screen.findViewById<android.widget.TextView>(R.id.tvAttempts)!!.text.toString())

        screen.findViewById<android.view.View>(R.id.layoutTime)!!.performClick()
        val times = screen.sheet("FreeTestTimeBottomSheet").requireView()
        times.findViewById<android.view.View>(R.id.tvSheetEndTime)!!.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2031, Calendar.MARCH, 5) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The time dialog follows the date dialog only after the date's positive button is
        // pressed; waiting on the dialog's type keeps the cast below from hitting the date dialog.
        AppDriver.settle { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(18, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Gives the picked time a moment to reach the sheet before the sheet's Done is pressed.
        AppDriver.settle(100)
        times.findViewById<android.view.View>(R.id.btnTimeDone)!!.performClick()

        screen.findViewById<android.view.View>(R.id.btnDone)!!.performClick()
        // settle returns whether its condition came true, so assertTrue fails if the save sheet
        // never shows.
        assertTrue(AppDriver.settle { screen.supportFragmentManager.findFragmentByTag("FreeTestSaveBottomSheet") != null })
        val held = AppDriver.backend.freeTest("302")!!
        // Reads the held end time in the default time zone, the same one the Calendar-based
        // pickers use, so the fields match what was picked.
        val end = Calendar.getInstance().apply { timeInMillis = held["epochEndTime"].asLong }
        assertEquals(listOf(3, 2031, Calendar.MARCH, 5, 18, 30), listOf(held["noOfAttempts"].asInt, end[Calendar.YEAR],
            end[Calendar.MONTH], end[Calendar.DAY_OF_MONTH], end[Calendar.HOUR_OF_DAY], end[Calendar.MINUTE]))
        // The start time was never touched, so it keeps the value the fake already held.
        assertEquals(1893456000000L, held["epochStartTime"].asLong)
        // The result is already OK while the save sheet is still showing.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        (screen.supportFragmentManager.findFragmentByTag("FreeTestSaveBottomSheet") as FreeTestSaveBottomSheet).dismiss()
        // Dismissing the save sheet is what finishes the screen.
        AppDriver.settle { screen.isFinishing }
        assertTrue(screen.isFinishing)
    }
}
