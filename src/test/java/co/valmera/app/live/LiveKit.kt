package co.valmera.app.live

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.home.HomeKit
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import hms.HmsSdkHolder
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.function.BiConsumer

/**
 * Shared set-up of the live-class tests: batch phy10's class, which its tutor opens from the drawer and a student from
 * the home card, each through the session preview's Join. Both run in this one process, where the app keeps one 100ms
 * SDK (HmsSdkHolder) as one device does: the tests keep each screen's SDK and make it current for what that screen does.
 */
internal object LiveKit {
    const val CLASS = "Physics Class 10: live class"

    private val sdks = HashMap<LiveSessionActivity, HMSSDK>()
    private val toasts = HashMap<LiveSessionActivity, MutableList<String>>()

    init {
        // A member's callbacks run with its own SDK current, as on its own device.
        HMSSDK.deliver = BiConsumer { member, callback ->
            val current = HmsSdkHolder.sdk
            HmsSdkHolder.sdk = member
            try {
                callback.run()
            } finally {
                HmsSdkHolder.sdk = current
            }
        }
    }

    /** The tutor opens the class from the drawer; [choose] sets the preview; the screen starts the class. */
    fun tutorStarts(choose: (SessionPreviewActivity) -> Unit = {}): LiveSessionActivity {
        DrawerKit.signIn(DrawerKit.TUTOR)
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, CLASS)
        return join(home, choose).also {
            AppDriver.settle { AppDriver.backend.liveSession(11)?.get("status")?.asString == "started" }
        }
    }

    /** The student (signed in now) opens the class from the home card. */
    fun studentJoins(): LiveSessionActivity {
        LoginKit.signInStudent()
        val home = HomeKit.launchHome()
        AppDriver.settle { textView(home.window.decorView, CLASS) != null }
        while (shadowOf(home).nextStartedActivity != null) Unit
        textView(home.window.decorView, CLASS)!!.performClick()
        return join(home) {}
    }

    /** The live screen the preview [from] opened starts once [choose] has set the preview and Join is tapped; joined. */
    private fun join(from: Activity, choose: (SessionPreviewActivity) -> Unit): LiveSessionActivity {
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The phone plays the app's sounds (the tutor's hand-raise chime), and its microphone hands the preview's level
        // meter a buffer as it fills (16 kHz, 16-bit mono) rather than all at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        val preview = Robolectric.buildActivity(SessionPreviewActivity::class.java, AppDriver.nextStarted(from)!!).setup()
        choose(preview.get())
        AppDriver.settle(200)
        preview.get().findViewById<View>(R.id.btnJoin).performClick()
        val live = AppDriver.nextStarted(preview.get())!!
        // Leaves the preview as the system does, which stops its microphone reader (a loop that never waits here).
        preview.pause()
        val before = HmsSdkHolder.sdk
        return joined(AppDriver.follow(live) as LiveSessionActivity, before)
    }

    /** [live] once it is in its room (with an SDK other than [before]), that SDK kept, and the messages its toast shows. */
    fun joined(live: LiveSessionActivity, before: HMSSDK?): LiveSessionActivity {
        toasts[live] = mutableListOf<String>().also { shown ->
            live.findViewById<TextView>(R.id.tvToastMessage).doAfterTextChanged { if (!it.isNullOrEmpty()) shown += it.toString() }
        }
        AppDriver.settle { HmsSdkHolder.sdk !== before && HmsSdkHolder.sdk?.room != null }
        sdks[live] = HmsSdkHolder.sdk!!
        return live
    }

    fun sdk(live: LiveSessionActivity): HMSSDK = sdks[live]!!

    /** Makes [live]'s SDK the app's current one, as when its user acts on their own device. */
    fun on(live: LiveSessionActivity) {
        HmsSdkHolder.sdk = sdks[live]
    }

    /** The messages [live]'s toast showed, once [ms] have passed (a toast shows 800 ms after it is asked for). */
    fun toasts(live: LiveSessionActivity, ms: Long = 1000): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        return toasts[live]!!
    }

    /** Ends the room a test left open, so the next class starts in an empty one. */
    fun endRoom() {
        sdks.values.firstOrNull { it.room != null && it.localPeer?.hmsRole?.name == "tutor" }?.endRoom("", true, object : HMSActionResultListener {
            override fun onSuccess() {}
            override fun onError(error: HMSException) {}
        })
        sdks.clear()
        toasts.clear()
    }

    private fun textView(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }
}
