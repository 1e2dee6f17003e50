package co.valmera.app.tests

import android.content.Intent
import android.view.View
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.freeresources.freetest.addtests.ImportTestTimelineActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Checks: screens opened without what they need. */
@RunWith(RobolectricTestRunner::class)
class AreaTestsChecksTest {

    @Test
    fun screensOpenedWithoutTheirInputsRefuseOrDoNothing() {
        LoginKit.signInStudent()
        // Test results without the attempts count: the screen says so and closes.
        val stats = AppDriver.launch(StoreTestStatsActivity::class.java, Intent(app, StoreTestStatsActivity::class.java)
            .putExtra("PARAM_COURSE_ID", 41).putExtra("PARAM_BATCH_TEST_ID", "9501").putExtra("PARAM_CONTENT_ID", 7001))
        assertEquals(app.getString(R.string.error_loading_try_again), ShadowToast.getTextOfLatestToast())
        assertTrue(stats.isFinishing)
        // Without the batch test id it closes as well, and its end does not fail.
        val noTest = Robolectric.buildActivity(StoreTestStatsActivity::class.java, Intent(app, StoreTestStatsActivity::class.java)
            .putExtra("PARAM_COURSE_ID", 41).putExtra("PARAM_CONTENT_ID", 7001).putExtra("PARAM_NO_OF_ATTEMPTS", 1)).setup()
        assertTrue(noTest.get().isFinishing)
        noTest.destroy()

        // A subjective leaderboard without its content: an error and no page.
        val board = AppDriver.launch(LeaderBoardActivity::class.java, Intent(app, LeaderBoardActivity::class.java)
            .putExtra("PARAM_TYPE", "TYPE_SUBJECTIVE").putExtra("PARAM_CONTENT_ID", -1))
        assertEquals(app.getString(R.string.infra_generic_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, board.binding.viewPagerLeaderboard.adapter!!.count)

        // The free test timeline without its item: Done sends nothing.
        val timeline = AppDriver.launch(ImportTestTimelineActivity::class.java, Intent(app, ImportTestTimelineActivity::class.java))
        timeline.findViewById<View>(R.id.btnDone)!!.performClick()
        AppDriver.settle(300)
        assertNull(timeline.supportFragmentManager.findFragmentByTag("FreeTestSaveBottomSheet"))
        assertFalse(timeline.isFinishing)
        assertEquals(0, shadowOf(timeline).resultCode)
    }
}
