/*
 * Drives the tutor's test editor through Robolectric: each test opens a test's results screen with
 * TestResultsKit, starts the editor from the results' edit menu item and moves past the type step.
 * It then fills the timings fragment or the practice-paper fragment, saves, and waits for the
 * editor to finish. Each test checks the result code the editor set and reads back what
 * AppDriver's backend now holds for that batch test by id. The online case also passes the
 * editor's result back to the results screen, which is why edit returns both activities.
 */
package co.valmera.app.tests

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.login.LoginKit.app
import co.valmera.app.tests.TestResultsKit.openResults
import co.valmera.app.tests.TestResultsKit.pickDate
import co.valmera.app.tests.TestResultsKit.pickTime
import co.valmera.app.tests.TestResultsKit.shown
import co.valmera.app.ui.tutor.createtest.practiceTest.PracticeTestQuestionUploadFragment
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** An online and an offline test's timings and a practice paper edited from the test's results. */
@RunWith(RobolectricTestRunner::class)
class UpdateTestTest {

    /** The test's results, then its editor (the results' edit option), past its type step. */
    private fun edit(name: String): Pair<TestPerformanceActivity, UpdateTestActivity> {
        val results = openResults(name)
        // clickMenuItem runs the options-item handling as if the edit item were tapped; the editor
        // must be started for a result, and the request code is pinned here.
        shadowOf(results).clickMenuItem(R.id.option_edit)
        val started = shadowOf(results).nextStartedActivityForResult
        assertEquals(1016, started.requestCode)
        val update = AppDriver.follow(started.intent) as UpdateTestActivity
        // The editor starts on the type step; its next button moves on to the step this test's
        // type needs, which the callers then fetch with shown.
        shown<TestTypeFragment>(update).requireView().findViewById<View>(R.id.b_test_type_next).performClick()
        return results to update
    }

    @Test
    fun tutorMovesAnOnlineTestsEndAndRaisesItsAttempts_theResultsScreenHearsTheNewTime() {
        val (results, update) = edit("Waves online test")
        val timings = shown<TestTimingsFragment>(update)
        // This one click is the only one made, so the time picker that pickTime answers must be
        // opened by the date picker's OK; pickDate takes a 1-based month, so 1 is January.
        timings.tv_select_end_time.performClick()
        pickDate(timings, 2031, 1, 12)
        pickTime(timings, 11, 30)
        timings.et_no_of_attempts.setText("3")
        timings.b_done.performClick()
        // settle returns the condition's last value, so the assertion fails if the editor never
        // finishes.
        assertTrue(AppDriver.settle { update.isFinishing })

        // Calendar.set uses a 0-based month, so 0 is January. The local time is printed in UTC
        // with a literal Z and zeroed milliseconds, so under a UTC default zone this gives
        // 2031-01-12T11:30:00.000Z.
        val end = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Calendar.getInstance().apply { set(2031, 0, 12, 11, 30, 0); set(Calendar.MILLISECOND, 0) }.time)
        val answer = shadowOf(update).resultIntent
        assertEquals(5022, shadowOf(update).resultCode)
        assertEquals(end, answer.getStringExtra("param_test_time"))
        // The backend's copy holds the new end as both endTime and resultTime, and the attempts as
        // the string 3.
        val held = AppDriver.backend.heldBatchTest(9104)!!
        assertEquals(listOf(end, end, "3"), listOf("endTime", "resultTime", "numberOfAttempts").map { held[it].asString })
        // Robolectric finds the request code by matching this intent against the one the results
        // screen started, so its component must be the editor's.
        shadowOf(results).receiveResult(Intent(results, UpdateTestActivity::class.java), 5022, answer)
        assertTrue(results.isFinishing)
    }

    @Test
    fun tutorMovesAnOfflineTestsDate_theBackendKeepsTheNewStart() {
        val (_, update) = edit("Optics retest")
        val timings = shown<TestTimingsFragment>(update)
        timings.tv_select_date.performClick()
        // An offline test's date and time have separate fields, each opening its own picker, and
        // the chosen values are kept as the test's startTime.
        pickDate(timings, 2031, 3, 4)
        timings.tv_select_time.performClick()
        pickTime(timings, 9, 15)
        timings.b_done.performClick()
        assertTrue(AppDriver.settle { update.isFinishing })
        assertEquals(5022, shadowOf(update).resultCode)
        // The picked 9:15 comes back with no offset, so this literal holds when the default zone
        // matches UTC.
        assertEquals("2031-03-04T09:15:00.000Z", AppDriver.backend.heldBatchTest(9106)!!["startTime"].asString)
    }

    @Test
    fun tutorAddsAFileToAPracticePaperAndChangesItsMarking_theBackendHoldsIt() {
        val (_, update) = edit("Motion practice paper")
        val paper = shown<PracticeTestQuestionUploadFragment>(update).requireView()
        // The add-file button starts a document picker for a result. The test writes a 2048-byte
        // cache file and answers that request with its Uri under SELECTED_DOCS.
        paper.findViewById<View>(R.id.b_add_practice_file).performClick()
        val pdf = File(app.cacheDir, "motion-answers.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        shadowOf(update).receiveResult(shadowOf(update).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(pdf))))
        // The correct-marks field is filled from the saved paper, showing 4 before it is changed.
        assertEquals("4", paper.findViewById<EditText>(R.id.et_correct_marks).text.toString())
        paper.findViewById<EditText>(R.id.et_correct_marks).setText("2")
        paper.findViewById<EditText>(R.id.et_total_questions).setText("30")
        paper.findViewById<View>(R.id.b_save_practice_test).performClick()
        assertTrue(AppDriver.settle { update.isFinishing })

        assertEquals(5022, shadowOf(update).resultCode)
        val held = AppDriver.backend.heldBatchTest(9105)!!
        // Questions 30 and positive marks 2 come from the edited fields; the negative mark of 1 is
        // not edited here.
        assertEquals(listOf(30.0, 2.0, 1.0), listOf(held["numberOfQuestions"], held["marks"].asJsonObject["positive"],
            held["marks"].asJsonObject["negative"]).map { it.asDouble })
        val files = held["practiceTestUrls"].asJsonArray.map { it.asJsonObject }
        // The new file is added after the paper's existing motion.pdf, and its public_id must
        // fetch back exactly the bytes written.
        assertEquals(listOf("motion.pdf", "motion-answers.pdf"), files.map { it["fileName"].asString })
        assertArrayEquals(pdf.readBytes(), AppDriver.backend.uploadedFile(files[1]["public_id"].asString))
    }
}
