/*
 * Robolectric tests of the live class screen, with a tutor and a student in one process, checked
 * against AppDriver.backend's stored session 11 (its status, hlsUrl, students and handRaises).
 * Both sides are signed in through DrawerKit or LoginKit and opened through openLive or LiveKit.
 * Before acting as one side, a test switches to it with LiveKit.on. Results are read from three
 * places: the backend's stored session, the SDK peers that LiveKit.sdk returns, and the
 * SessionManager singleton's participant list. Because every test uses the same session id, the
 * @After step ends the room after each one.
 */
package co.valmera.app.live

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.VideoSize
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.test.platform.app.InstrumentationRegistry
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.newLive.StatsForNerdsFragment
import co.valmera.app.ui.common.utils.dialogs.NewCommonMessageDialog
import hms.HmsSdkHolder
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.SessionManager
import viewmodel.LiveSessionViewModel
import java.time.Duration

/** A tutor hosts batch phy10's live class, a student attends it; they end, leave, raise hands, play. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {

    /**
     * Each test reuses session 11, so ending the room here stops one test's room from carrying
     * into the next.
     */
    @After
    fun endRoom() = LiveKit.endRoom()

    /** The live screen as the session preview's Join opens it with the new services (V3 join), for batch phy10. */
    private fun openLive(isTutor: Boolean): LiveSessionActivity {
        // The positional arguments follow createIntent's parameter order. If that signature
        // changes, arguments of the same type would silently shift meaning.
        val intent = LiveSessionActivity.createIntent(
            app, isTutor, "11", false, null, "SessionPreviewActivity", false, -1, null, null, true, true, 0, false,
            shouldUseNewServices = true
        )
        // Read before the launch, so LiveKit.joined gets the holder's value from before the screen
        // ran.
        val before = HmsSdkHolder.sdk
        return LiveKit.joined(AppDriver.launch(LiveSessionActivity::class.java, intent), before)
    }

    /**
     * Reads the status fresh on every call, which lets settle lambdas see it change. The !! fails
     * if the backend no longer holds session 11.
     */
    private fun status() = AppDriver.backend.liveSession(11)!!.get("status").asString

    /** Taps the screen's end-call button and the exit dialog's "Yes, quit". */
    private fun quit(live: LiveSessionActivity) {
        live.findViewById<View>(R.id.ivEndCall).performClick()
        AppDriver.settle(1000)
        // The 1000 ms settle gives the exit dialog time to attach. single() fails if there is no
        // NewCommonMessageDialog or more than one.
        val dialog = live.supportFragmentManager.fragments.filterIsInstance<NewCommonMessageDialog>().single().dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun tutorHostsAndStudentWatchesTheStream() {
        DrawerKit.signIn(DrawerKit.TUTOR)
        openLive(isTutor = true)
        // The student is opened only after the backend records the class as started, and that is
        // also when the hlsUrl compared below is read.
        AppDriver.settle { status() == "started" }
        val held = AppDriver.backend.liveSession(11)!!

        // The user is switched while the tutor's screen stays open in the same process.
        LoginKit.signInStudent()
        val student = openLive(isTutor = false)
        val player = student.findViewById<PlayerView>(R.id.playerView).player
        // If the player has no media item, the null URI's toString() is "null", so the comparison
        // still fails instead of throwing.
        assertEquals(held.get("hlsUrl").asString, player?.currentMediaItem?.localConfiguration?.uri.toString())
        // The student's start of the streaming class answers started: no start error.
        assertEquals("", student.findViewById<TextView>(R.id.bannerText).text.toString())
    }

    @Test
    fun studentFromTheHomeCardJoinsTheRoomAndPlaysTheStream() {
        val tutor = LiveKit.tutorStarts()
        val student = LiveKit.studentJoins()
        val held = AppDriver.backend.liveSession(11)!!
        // The backend lists students by numeric id; 101 is the signed-in student as both the
        // backend and the screens' messages refer to it.
        assertTrue(held.getAsJsonArray("students").any { it.asInt == 101 })
        // Equal room ids mean the tutor and the student joined the same room.
        assertEquals(LiveKit.sdk(tutor).room!!.roomId, LiveKit.sdk(student).room!!.roomId)
        val url = held.get("hlsUrl").asString
        // Anything after the scheme must have no doubled slash, so a URL like a host followed by
        // "//live" fails. The URL is passed as the failure message.
        assertFalse(url, url.substringAfter("://").contains("//"))
        assertEquals(url, student.findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString())
        // Back from the background, the stream plays again.
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnStop(student); callActivityOnStart(student) }
        // The 200 ms lets the screen's restart work run before the player's URI is read again.
        AppDriver.settle(200)
        assertEquals(url, student.findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun tutorEndsTheClassForTheStudentToo() {
        val tutor = LiveKit.tutorStarts()
        val student = LiveKit.studentJoins()
        // Signs the tutor back in before acting on the tutor's screen, since the student was
        // signed in most recently.
        DrawerKit.signIn(DrawerKit.TUTOR)
        LiveKit.on(tutor)
        quit(tutor)
        AppDriver.settle { status() == "ended" }
        // Collects the student's toasts for up to 2000 ms; the ended message is formatted with the
        // student's id.
        assertTrue(LiveKit.toasts(student, 2000).contains(student.getString(R.string.label_ended_live_error, "101")))
        assertTrue(tutor.isFinishing)
        assertTrue(student.isFinishing)
        assertEquals("ended", status())
    }

    @Test
    fun studentLeavesTheClassWhichGoesOn() {
        val tutor = LiveKit.tutorStarts()
        val student = LiveKit.studentJoins()
        LiveKit.on(student)
        quit(student)
        // Waits until the backend has dropped student 101. The extra 500 ms of main looper time
        // below lets the screen finish leaving before it is checked.
        AppDriver.settle { AppDriver.backend.liveSession(11)!!.getAsJsonArray("students").none { it.asInt == 101 } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(student.isFinishing)
        assertEquals("started", status())
        // The shared SessionManager must no longer list the student, while the tutor's screen
        // stays open and the class stays started.
        assertTrue(SessionManager.getInstance().participants.none { it.hmsUniqueID == "101" })
        assertFalse(tutor.isFinishing)
    }

    @Test
    fun raisedHandReachesTheTutorWhoseAnswerReachesTheStudent() {
        val tutor = LiveKit.tutorStarts()
        val student = LiveKit.studentJoins()
        val raiseHand = {
            LiveKit.on(student)
            student.findViewById<View>(R.id.ivHandRaise).performClick()
            // Answered only once the server has the request, so the two posts can't cross.
            AppDriver.settle { AppDriver.backend.liveSession(11)!!.getAsJsonObject("handRaises").get("101")?.asString == "HR_REQ" }
        }

        // The tutor answers in the raised-hands panel.
        val answer = { button: Int ->
            LiveKit.on(tutor)
            val hands = tutor.findViewById<LinearLayout>(R.id.llRaisedHands)
            assertEquals("101", hands.getChildAt(0).findViewById<TextView>(R.id.tvRaisedHandName).text.toString())
            hands.getChildAt(0).findViewById<View>(button).performClick()
            AppDriver.settle(500)
            assertEquals(0, hands.childCount)
        }

        raiseHand()
        // The tutor is told of the raise by a toast, and the student sees no dialog.
        assertTrue(LiveKit.toasts(tutor).contains(tutor.getString(R.string.has_sent_hand_raise, "101")))
        assertTrue(student.supportFragmentManager.fragments.none { it is NewCommonMessageDialog })
        LiveKit.on(tutor)
        // ivPeople opens the raised-hands panel, which the answer lambda reads, so it has to be
        // tapped before the first answer.
        tutor.findViewById<View>(R.id.ivPeople).performClick()
        AppDriver.settle(500)
        // Each answer has to empty the panel within 500 ms, which is how the answer lambda checks
        // that the row was consumed.
        answer(R.id.btnRejectHandRaise)
        assertTrue(LiveKit.toasts(student).contains(student.getString(R.string.handraise_denied)))

        // A second raise after a rejection is accepted: raiseHand waits for the backend entry to
        // be HR_REQ again.
        raiseHand()
        answer(R.id.btnAcceptHandRaise)
        // Acceptance changes the student's role in the SDK and sets the backend entry to HR_ACC.
        // settle returns whether its condition came true, which is what assertTrue checks.
        assertEquals("studenthandraise", LiveKit.sdk(student).localPeer!!.hmsRole.name)
        assertTrue(AppDriver.settle { AppDriver.backend.liveSession(11)!!.getAsJsonObject("handRaises").get("101")?.asString == "HR_ACC" })
        assertTrue(LiveKit.toasts(student).contains(student.getString(R.string.tutor_accepted_your_handraise)))

        LiveKit.on(student)
        // The student now mutes its own mic: the local audio track reports muted, and the tutor
        // gets a toast.
        student.findViewById<View>(R.id.ivMuteStatus).performClick()
        assertTrue(LiveKit.sdk(student).localPeer!!.audioTrack!!.isMute)
        assertTrue(LiveKit.toasts(tutor).contains(tutor.getString(R.string.student_muted_the_mic)))

        // Session settings that turn hand raise and chat off are taken whole.
        val model = ViewModelProvider(student)[LiveSessionViewModel::class.java]
        // The metadata is set directly on the student's view model and not through the room.
        model.setSessionMetaData(HMSMetaDataValues(hr = false, chat = false))
        assertFalse(model.isHandRaiseEnabled())
        assertFalse(model.isPublicChatEnabled())
    }

    @Test
    fun tutorJoinsAsThePreviewSetItAndSeesTheStudentJoin() {
        // tutorStarts runs this block on the preview before Join.
        val tutor = LiveKit.tutorStarts { preview ->
            preview.findViewById<android.widget.Spinner>(R.id.spinnerCamera).setSelection(0) // "Back camera"
            // One click each turns the mic and the camera off before the tutor joins.
            preview.findViewById<View>(R.id.btnMic).performClick()
            preview.findViewById<View>(R.id.btnCamera).performClick()
        }
        val track = LiveKit.sdk(tutor).localPeer!!
        val facing = { track.videoTrack!!.settings.cameraFacing }
        assertEquals(CameraFacing.BACK, facing())
        // Each tap of ivRotateCamera flips the facing: BACK to FRONT, then back to BACK. The 100
        // ms settle lets each switch land before it is read.
        for (next in listOf(CameraFacing.FRONT, CameraFacing.BACK)) {
            tutor.findViewById<View>(R.id.ivRotateCamera).performClick()
            AppDriver.settle(100)
            assertEquals(next, facing())
        }
        // Mic and camera join off as the preview set them (the screen saying the video is paused); each button turns its own
        // on and off again.
        val off = { listOf(track.audioTrack!!.isMute, track.videoTrack!!.isMute, tutor.findViewById<View>(R.id.tvPausedMessage).isVisible) }
        assertEquals(listOf(true, true, true), off())
        // Back from the background (the screen stopped, then resumed) once the join's class settings are in (2 s), mic
        // and camera stay off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Resume is called straight after stop, without an onStart call in between.
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnStop(tutor); callActivityOnResume(tutor) }
        assertEquals(listOf(true, true, true), off())
        // The first pass unmutes mic and video, giving [false, false, false]. The second pass
        // mutes both again, giving [true, true, true].
        for (muted in listOf(false, true)) {
            tutor.findViewById<View>(R.id.ivMuteStatus).performClick()
            tutor.findViewById<View>(R.id.ivVideoStatus).performClick()
            assertEquals(listOf(muted, muted, muted), off())
        }

        val student = LiveKit.studentJoins()
        // single() fails if the tutor's participant list has no entry for the student's peer or
        // more than one.
        val seen = SessionManager.getInstance().participants.single { it.hmsPeer?.peerID == LiveKit.sdk(student).localPeer!!.peerID }
        assertEquals("101", seen.hmsUniqueID)
        // Watches the tutor's toasts for 3000 ms to check that the student's join does not produce
        // a pinned-message toast.
        assertFalse(LiveKit.toasts(tutor, 3000).contains(tutor.getString(R.string.message_pinned_successfully)))
    }

    @Test
    fun studentPausesPlaysPicksAQualityAndSeesTheStats() {
        LiveKit.tutorStarts()
        val student = LiveKit.studentJoins()
        val player = student.findViewById<PlayerView>(R.id.playerView).player!!
        for (playing in listOf(false, true)) {
            // The first tap pauses (playWhenReady false) and the second resumes it.
            student.findViewById<View>(R.id.ivPlayPause).performClick()
            assertEquals(playing, player.playWhenReady)
        }
        // The stand-in stream has no video: the player is given three video tracks, then the first frame's size.
        val selector = (player as ExoPlayer).trackSelector as DefaultTrackSelector
        // One group of three H264 formats, 1080, 540 and 360 pixels high, in that order.
        val video = TrackGroup(*listOf(1080, 540, 360).map { Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(it).build() }.toTypedArray())
        val renderers = Array(player.rendererCount) { player.getRenderer(it).capabilities }
        // onSelectionActivated stores the selection's mapped track info as the selector's current
        // info, which is what the quality menu is built from.
        selector.onSelectionActivated(selector.selectTracks(renderers, TrackGroupArray(video), MediaPeriodId(Any()), Timeline.EMPTY).info)
        // The player implementation's private listeners field is read by reflection so that a
        // video-size event can be sent directly. If the field is renamed, getDeclaredField throws
        // NoSuchFieldException.
        val listeners = player.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(player) as ListenerSet<Player.Listener>
        // Once a 1920x1080 frame size is reported, the quality button becomes visible.
        listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED) { it.onVideoSizeChanged(VideoSize(1920, 1080)) }
        assertTrue(student.findViewById<View>(R.id.qualityButton).isVisible)
        student.findViewById<View>(R.id.ivVideoQuality).performClick()
        val menu = shadowOf(app as Application).latestPopupWindow.contentView as ViewGroup
        // Menu entries follow the group's track order, each label being the height followed by
        // "p".
        assertEquals(listOf("1080p", "540p", "360p"), menu.children.map { (it as TextView).text.toString() }.toList())
        // The second entry, 540p, sets an override selecting index 1 of the group.
        menu.getChildAt(1).performClick()
        assertEquals(listOf(1), selector.parameters.overrides[video]?.trackIndices)

        // The player's statistics come every 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        student.findViewById<View>(R.id.ivDots).performClick()
        // The stats entry in the dots popup opens StatsForNerdsFragment. The 200 ms settle lets
        // the fragment attach before single() looks it up.
        shadowOf(app as Application).latestPopupWindow.contentView.findViewById<View>(R.id.tvStateNerds).performClick()
        AppDriver.settle(200)
        val stats = student.supportFragmentManager.fragments.filterIsInstance<StatsForNerdsFragment>().single()
        val text = stats.dialog!!.findViewById<TextView>(android.R.id.message).text.toString()
        // The stats text is passed as the failure message, so a wrong prefix shows what was
        // actually displayed.
        assertTrue(text, text.startsWith("Player: "))
    }
}
