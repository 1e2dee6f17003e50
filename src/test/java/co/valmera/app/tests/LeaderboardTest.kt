/*
 * Opens a batch test's leaderboard from a tutor drawer option, waits for the ranking rows and
 * checks the share button twice. With the default preference, sharing sends an ACTION_SEND to the
 * com.whatsapp package. After PREF_KEY_IS_GENERIC_SHARE is set to 1, a fresh launch of the same
 * intent shares through a chooser instead.
 */
package co.valmera.app.tests

import android.content.Context
import android.content.Intent
import co.valmera.app.AppDriver
import co.valmera.app.login.LoginKit.app
import co.valmera.app.tests.TestsKit.openTutorOption
import co.valmera.app.tests.TestsKit.textView
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A batch test's leaderboard from the tutor's drawer, and sharing it. */
@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {

    @Test
    fun batchOnlyTabShowsTheBatchTestsRanking_shareGoesToWhatsAppOrTheChooser() {
        val board = openTutorOption("Physics Class 10: leaderboard") as LeaderBoardActivity
        // The drawer option opens the board for batch test 9101.
        assertEquals(9101, board.intent.getIntExtra("PARAM_BATCH_TEST_ID", -1))
        // Rows load asynchronously; waiting for one row first makes the direct lookup of the other
        // row safe.
        assertTrue(AppDriver.settle { textView(board, "2. Asha Student: 42/50") != null })
        assertTrue(textView(board, "1. Kiran Student: 47/50")!!.isShown)
        val share = board.binding.clShareWhatsappButton
        assertTrue(share.root.isShown)

        share.shareButton.performClick()
        val whatsApp = shadowOf(board).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp"), listOf(whatsApp.action, whatsApp.`package`))
        // The shared text carries the ranking lines.
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT)!!.contains("1. Kiran Student: 47/50"))

        // commit() writes synchronously, so the preference is in place before the second screen
        // reads it.
        app.getSharedPreferences("valmera_pref_app", Context.MODE_PRIVATE).edit().putInt("PREF_KEY_IS_GENERIC_SHARE", 1).commit()
        // Copying the first intent keeps the same extras, so only the preference differs between
        // the two launches.
        val generic = AppDriver.launch(LeaderBoardActivity::class.java, Intent(board.intent))
        AppDriver.settle { generic.binding.clShareWhatsappButton.root.isShown }
        generic.binding.clShareWhatsappButton.shareButton.performClick()
        val chooser = shadowOf(generic).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
    }
}
