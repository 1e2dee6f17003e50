/*
 * Opens a student's store test results from a home card through openResultsFromHomeCard and reads
 * the shown values through the screen's binding. The objective test checks the scores, grades and
 * ranks of both attempts. It then checks that the solution and reattempt buttons start
 * CMSWebviewActivity, and that returning from a reattempt closes the results. The subjective test
 * checks the evaluated block, the missing reattempt button, and that the leaderboard button opens
 * a subjective LeaderBoardActivity.
 */
package co.valmera.app.tests

import android.app.Activity
import android.view.View
import co.valmera.app.AppDriver
import co.valmera.app.tests.TestsKit.openResultsFromHomeCard
import co.valmera.app.tests.TestsKit.textView
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A student's results of a store test, opened from the home card, and its subjective page. */
@RunWith(RobolectricTestRunner::class)
class StoreTestStatsTest {

    @Test
    fun objectiveResultsShowBothAttempts_solutionAndReattemptStartTheirScreens() {
        // The card's title selects which test's results open.
        val stats = openResultsFromHomeCard("Your result: Maths mock test 1")
        val b = stats.binding
        // First attempt 52.5 (rank 2 of the first attempts), reattempt 85 (projected rank 1); average of first attempts 63.75.
        assertEquals(listOf("52.50", "E", "2", "63.75", "85.00", "B", "1", "1"),
            listOf(b.tvFirstScore, b.tvFirstGrade, b.tvFirstRank, b.tvAvgScore, b.tvLastScore, b.tvLastGrade, b.tvLastRank, b.tvRankChange)
                .map { it.text.toString() })
        // Two attempts' scores are shown and one more attempt is still counted as left.
        assertEquals("You have 1 more attempts left", b.tvAttemptsLeft.text.toString())
        // The section breakdown has two rows.
        assertEquals(2, b.rvSections.adapter!!.itemCount)

        b.btnFirstSolution.performClick()
        val solution = shadowOf(stats).nextStartedActivity
        assertEquals(CMSWebviewActivity::class.java.name, solution.component!!.className)
        // The solution page's URL is passed as PARAM_CMS_URL.
        assertEquals("https://tests.valmera.co/solutions/9501", solution.getStringExtra("PARAM_CMS_URL"))

        b.btnReattempt.performClick()
        // A reattempt is started for a result with request code 512.
        val reattempt = shadowOf(stats).nextStartedActivityForResult
        assertEquals(listOf(CMSWebviewActivity::class.java.name, "512"),
            listOf(reattempt.intent.component!!.className, reattempt.requestCode.toString()))
        // Even a cancelled reattempt makes the results screen finish with RESULT_OK.
        shadowOf(stats).receiveResult(reattempt.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_OK, shadowOf(stats).resultCode)
        assertTrue(stats.isFinishing)
    }

    @Test
    fun subjectiveResultOpensTheCourseLeaderboard() {
        val stats = openResultsFromHomeCard("Your result: Maths long answers")
        val evaluated = stats.binding.layoutEvaluated
        assertTrue(evaluated.root.isShown)
        // The score, grade and highest score; the numbers are shown with two decimals.
        assertEquals(listOf("38.00", "C", "41.00"), listOf(evaluated.tvScore, evaluated.tvGrade, evaluated.tvHighestScore).map { it.text.toString() })
        // A subjective test offers no reattempt.
        assertEquals(View.GONE, stats.binding.btnReattempt.visibility)

        evaluated.btnLeaderboard.performClick()
        // nextStarted gives the intent the button started, and follow launches it as the
        // leaderboard.
        val board = AppDriver.follow(AppDriver.nextStarted(stats)!!) as LeaderBoardActivity
        assertEquals("TYPE_SUBJECTIVE", board.intent.getStringExtra("PARAM_TYPE"))
        assertTrue(AppDriver.settle { textView(board, "2. Asha Student: 38/50") != null })
        assertTrue(textView(board, "1. Kiran Student: 41/50")!!.isShown)
    }
}
