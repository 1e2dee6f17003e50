package co.valmera.app.live

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.common.utils.dialogs.NewCommonMessageDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 13.2–13.4: a tutor hosts batch phy10's live class, a student attends it, the tutor ends it; and ends it. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {

    /** The live screen as the session preview's Join opens it (LiveSessionActivity.createIntent), for batch phy10. */
    private fun openLive(isTutor: Boolean): LiveSessionActivity {
        val intent = LiveSessionActivity.createIntent(
            app, isTutor, "11", false, null, "SessionPreviewActivity", false, -1, null, null, true, true, 0, false,
            shouldUseNewServices = true
        )
        return AppDriver.launch(LiveSessionActivity::class.java, intent).also { AppDriver.settle(2000) }
    }

    /** The tutor opens the class, which the screen starts once the join answers where it will stream. */
    private fun tutorStarts(): LiveSessionActivity {
        DrawerKit.signIn(DrawerKit.TUTOR)
        return openLive(isTutor = true).also {
            AppDriver.settle { AppDriver.backend.liveSession(11)?.get("status")?.asString == "started" }
        }
    }

    @Test
    fun tutorHostsAndStudentWatchesTheStream() {
        tutorStarts()
        val held = AppDriver.backend.liveSession(11)!!
        assertEquals("started", held.get("status").asString)

        LoginKit.signInStudent()
        val student = openLive(isTutor = false)
        val joined = AppDriver.backend.liveSession(11)!!
        assertTrue(joined.getAsJsonArray("students").any { it.asInt == 101 })
        val player = student.findViewById<PlayerView>(R.id.playerView).player
        assertEquals(held.get("hlsUrl").asString, player?.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun tutorEndsTheClass() {
        val live = tutorStarts()
        live.findViewById<View>(R.id.ivEndCall).performClick()
        AppDriver.settle(1000)
        val dialog = live.supportFragmentManager.fragments.filterIsInstance<NewCommonMessageDialog>().single().dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.settle { AppDriver.backend.liveSession(11)!!.get("status").asString == "ended" }
        assertEquals("ended", AppDriver.backend.liveSession(11)!!.get("status").asString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(live.isFinishing)
    }
}
