/*
 * Checks what the tutor's test screens refuse. results launches TestPerformanceActivity with a
 * given test, a fixed batch, default co-owner settings and param_is_ongoing false. The @Before
 * step signs in as the tutor and calls TestResultsKit.freshClicks before each test. The first test
 * checks that screens given missing extras or an unknown test close with a message. The second
 * checks that the marks editor refuses empty or zero max marks and unnamed sections. The third
 * checks that the timings step refuses bad attempt counts and end or result times out of order.
 * Most checks read the latest toast, so each case waits briefly before the next.
 */
package co.valmera.app.tests

import android.content.Intent
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.tests.TestResultsKit.pickDate
import co.valmera.app.tests.TestResultsKit.pickTime
import co.valmera.app.tests.TestResultsKit.shown
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import sectionlist.SectionsAdapter

/** Checks: screens opened without what they need, a test not held, bad max marks, sections, timings. */
@RunWith(RobolectricTestRunner::class)
class TestResultsChecksTest {

    /**
     * The batch every launch here passes as param_batch_details.
     */
    private val batch = BatchBaseModel().apply { batchId = 11; name = "Physics Class 10"; batchCode = "phy10"; ownerId = 301; ownerPremiumStatus = 1 }

    private fun results(test: TestBaseModel) = AppDriver.launch(TestPerformanceActivity::class.java,
        Intent(app, TestPerformanceActivity::class.java).putExtra("param_test", test).putExtra("param_batch_details", batch)
            .putExtra("param_coowner_settings", BatchCoownerSettings()).putExtra("param_is_ongoing", false))

    /**
     * The latest toast text, or null if none has shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Before
    fun signIn() {
        DrawerKit.signIn(DrawerKit.TUTOR)
        TestResultsKit.freshClicks()
    }

    @Test
    fun missingExtrasOrATestNotHeldCloseTheScreens() {
        // With no extras at all, the screen finishes at once with a toast.
        val bare = AppDriver.launch(TestPerformanceActivity::class.java, Intent(app, TestPerformanceActivity::class.java))
        assertTrue(bare.isFinishing)
        assertEquals(app.getString(R.string.error_showing_stats_exclamation_try_again), toast())

        // An update given no student id lists finishes and shows its error as a view rather than a
        // toast.
        val noStudents = AppDriver.launch(UpdateTestActivity::class.java, Intent(app, UpdateTestActivity::class.java)
            .putExtra("param_batch_details", batch).putExtra("param_test", TestBaseModel()))
        assertTrue(noStudents.isFinishing)
        assertNotNull(TestsKit.textView(noStudents, app.getString(R.string.error_updating_test_try_again)))

        // The fake holds no test 9999, so the stats fetch fails and the screen closes only once
        // that fetch has returned.
        val gone = results(TestBaseModel().apply { batchTestId = 9999; testType = 2 })
        assertTrue(AppDriver.settle { gone.isFinishing })
        assertEquals(app.getString(R.string.error_fetching_stats_try_again), toast())
    }

    @Test
    fun emptyOrZeroMaxMarksAndUnnamedSectionsAreRefused() {
        val editor = shown<EditTestMarksFragment>(results(TestBaseModel().apply { batchTestId = 9106; testType = 2; testName = "Optics retest" }))
        // Empty max marks and zero max marks each get their own message.
        for ((marks, message) in listOf("" to R.string.max_marks_cannot_be_empty_exclamation, "0" to R.string.max_marks_should_be_greater_than_zero)) {
            editor.et_total_marks.setText(marks)
            editor.b_upload_marks.performClick()
            assertEquals(app.getString(message), toast())
            // A short wait, so that the next toast read is a new one.
            AppDriver.settle(50)
        }
        // Turning sections on shows two section rows.
        editor.cb_enable_sections.isChecked = true
        AppDriver.settle { editor.rv_sections.childCount == 2 }
        (editor.rv_sections.findViewHolderForAdapterPosition(0) as SectionsAdapter.Holder).marks.setText("20")
        // With sections on, the total field follows the section marks.
        assertEquals("20", editor.et_total_marks.text.toString())
        // Fractions are summed first; only the total is cut to a whole number.
        (editor.rv_sections.findViewHolderForAdapterPosition(0) as SectionsAdapter.Holder).marks.setText("20.5")
        (editor.rv_sections.findViewHolderForAdapterPosition(1) as SectionsAdapter.Holder).marks.setText("10.5")
        // 20.5 + 10.5 = 31.0, which is shown as 31.
        assertEquals("31", editor.et_total_marks.text.toString())
        editor.b_upload_marks.performClick()
        AppDriver.settle(50)
        // The sections have marks but no names, so the upload is refused.
        assertEquals(app.getString(R.string.enter_name_marks_of_all_sections), toast())
        // Nothing reached the fake: the held test still has no maxMarks.
        assertFalse(AppDriver.backend.heldBatchTest(9106)!!.has("maxMarks"))
    }

    @Test
    fun attemptsEndBeforeStartAndAResultBeforeTheEndAreRefused() {
        // An online test allowing 2 attempts, running from 09:00 to 10:00 UTC.
        val test = TestBaseModel().apply {
            testName = "Waves online test"; testType = 1; onlineTestType = 2; batchTestId = 9104; numberOfAttempts = 2
            startTime = "2031-01-10T09:00:00.000Z"; endTime = "2031-01-10T10:00:00.000Z"
        }
        val update = AppDriver.launch(UpdateTestActivity::class.java, Intent(app, UpdateTestActivity::class.java)
            .putExtra("param_batch_details", batch).putExtra("param_test", test)
            .putIntegerArrayListExtra("param_selected_student_ids", arrayListOf(101, 102))
            .putIntegerArrayListExtra("param_unselected_student_ids", arrayListOf()))
        // Moves past the type step to the timings step.
        shown<TestTypeFragment>(update).requireView().findViewById<android.view.View>(R.id.b_test_type_next).performClick()
        val timings = shown<TestTimingsFragment>(update)
        // Presses Done, expects the given toast, then waits briefly before the next case.
        fun done(message: Int) {
            timings.b_done.performClick()
            assertEquals(app.getString(message), toast())
            AppDriver.settle(50)
        }
        timings.et_no_of_attempts.setText("0")
        // Zero attempts gets the alert.
        done(R.string.minimum_attempts_alert)
        timings.et_no_of_attempts.setText("1")
        // A count of 1 is refused with a different message; the test already allows 2 attempts.
        done(R.string.minimum_attempts_message)
        // A count too large for any integer type gets the same alert as zero.
        timings.et_no_of_attempts.setText("99999999999999999999")
        done(R.string.minimum_attempts_alert)
        // Ticking and unticking unlimited keeps the saved count as the least.
        timings.cb_noa.isChecked = true
        timings.cb_noa.isChecked = false
        timings.et_no_of_attempts.setText("1")
        done(R.string.minimum_attempts_message)

        // 3 passes the attempts check, so the next message comes from the times.
        timings.et_no_of_attempts.setText("3")
        timings.tv_select_end_time.performClick()
        pickDate(timings, 2031, 1, 10)
        pickTime(timings, 8, 0)
        // An end time picked before the start is refused.
        done(R.string.end_time_should_after_start_time)

        timings.tv_select_end_time.performClick()
        pickDate(timings, 2031, 1, 10)
        pickTime(timings, 12, 0)
        // Switches on showing the result, with the result set for a specific date.
        timings.swToShowTestResult.isChecked = true
        timings.tvOnSpecificDate.performClick()
        timings.tv_specific_date.performClick()
        pickDate(timings, 2031, 1, 10)
        pickTime(timings, 11, 0)
        // A result time before the end time is refused.
        done(R.string.result_date_after_end_date_msg)
        // The screen stays open after every refusal.
        assertFalse(update.isFinishing)
    }
}
