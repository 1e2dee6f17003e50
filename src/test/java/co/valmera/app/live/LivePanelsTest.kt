package co.valmera.app.live

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import com.google.gson.Gson
import hms.HmsSdkHolder
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** Jobs 13.5–13.8: the live class's side panels (chat, polls, raised hands, settings, trial course), tutor and student in one class. */
@RunWith(RobolectricTestRunner::class)
class LivePanelsTest {

    /** Each test's tutor opens a new class of batch phy10 (a new room). */
    @Before
    fun endHeldClass() {
        AppDriver.backend.endLiveClass(11)
    }

    /** The live screen as the session preview's Join opens it (LiveSessionActivity.createIntent), for batch phy10. */
    private fun openLive(isTutor: Boolean): LiveSessionActivity {
        val intent = LiveSessionActivity.createIntent(
            app, isTutor, "11", false, null, "SessionPreviewActivity", false, -1, null, null, true, true, 0, false,
            shouldUseNewServices = true
        )
        return AppDriver.launch(LiveSessionActivity::class.java, intent).also { AppDriver.settle(2000) }
    }

    /** The tutor starts the class; the tutor's app's 100ms instance is handed back with the screen. */
    private fun tutorStarts(): Pair<LiveSessionActivity, HMSSDK> {
        DrawerKit.signIn(DrawerKit.TUTOR)
        val live = openLive(isTutor = true)
        AppDriver.settle { AppDriver.backend.liveSession(11)?.get("status")?.asString == "started" }
        return live to HmsSdkHolder.sdk!!
    }

    private fun studentJoins(): LiveSessionActivity {
        LoginKit.signInStudent()
        return openLive(isTutor = false)
    }

    private fun tap(activity: LiveSessionActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        AppDriver.settle(500)
    }

    private val sent = object : HMSMessageResultListener {
        override fun onSuccess(hmsMessage: HMSMessage) {}
        override fun onError(error: HMSException) {}
    }

    private val done = object : HMSActionResultListener {
        override fun onSuccess() {}
        override fun onError(error: HMSException) {}
    }

    @Test
    fun chatListsTheClassMessagesAndSendsOne() {
        val (tutor, tutorSdk) = tutorStarts()
        val student = studentJoins()
        // The tutor's message as the tutor's app sends it (one process holds both apps' 100ms instances here).
        tutorSdk.sendBroadcastMessage(Gson().toJson(SendNewMessage(SendNewMessage.User("Ravi Tutor", 301, null), "Welcome")), "CHAT", sent)
        AppDriver.settle(500)
        val badge = student.findViewById<TextView>(R.id.tvUnreadCount)
        assertEquals(View.VISIBLE to "1", badge.visibility to badge.text.toString())

        tap(student, R.id.tvLiveSessionChat)
        val messages = student.findViewById<LinearLayout>(R.id.llChatMessages)
        assertEquals(listOf("Ravi Tutor: Welcome"), messages.children.map { (it as TextView).text.toString() }.toList())
        assertEquals(View.GONE, badge.visibility)
        student.findViewById<EditText>(R.id.etChatMessage).setText("Hello")
        tap(student, R.id.btnSendChat)
        assertEquals("Asha Student: Hello", (messages.getChildAt(1) as TextView).text.toString())

        tap(tutor, R.id.tvLiveSessionChat)
        val received = tutor.findViewById<LinearLayout>(R.id.llChatMessages)
        assertEquals(listOf("Asha Student: Hello"), received.children.map { (it as TextView).text.toString() }.toList())
    }

    @Test
    fun pollTakesTheAnswerUntilItsTimeIsOverThenShowsTheResults() {
        val (_, tutorSdk) = tutorStarts()
        val student = studentJoins()
        val poll = CreatedPollData("p1", "11", 5, listOf(OptionData("1", ""), OptionData("2", "")))
        tutorSdk.sendBroadcastMessage(Gson().toJson(poll), "POLL_CREATED", sent)
        AppDriver.settle(500)

        tap(student, R.id.tvPolls)
        val options = student.findViewById<RadioGroup>(R.id.rgPollOptions)
        assertEquals(listOf("A", "B"), options.children.map { (it as RadioButton).text.toString() }.toList())
        assertEquals(student.getString(R.string.live_poll_time_left, 5), student.findViewById<TextView>(R.id.tvPollTime).text)
        options.getChildAt(1).performClick()
        tap(student, R.id.btnSubmitPoll)
        AppDriver.settle { AppDriver.backend.liveSession(11)!!.getAsJsonObject("polls").getAsJsonObject("p1").getAsJsonObject("answers").has("101") }
        assertEquals("2", AppDriver.backend.liveSession(11)!!.getAsJsonObject("polls").getAsJsonObject("p1")
            .getAsJsonObject("answers").get("101").asString)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(student.getString(R.string.time_over_poll), student.findViewById<TextView>(R.id.tvPollTime).text)
        assertFalse(options.getChildAt(0).isEnabled)

        val results = PollResultDataHMS(listOf(PollResultDataHMS.Option("1", 0.0, 0), PollResultDataHMS.Option("2", 100.0, 1)))
        tutorSdk.changeMetadata(Gson().toJson(HMSMetaData(pollResults = results)), done)
        AppDriver.settle(500)
        assertEquals(listOf("A 0%", "B 100%"), options.children.map { (it as RadioButton).text.toString() }.toList())
    }

    @Test
    fun tutorRejectsThenAcceptsARaisedHand() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // the tutor's hand-raise sound
        val (tutor, tutorSdk) = tutorStarts()
        val student = studentJoins()
        val studentSdk = HmsSdkHolder.sdk!!
        // Each app holds its own 100ms instance; here one process holds both, and the tutor acts next.
        HmsSdkHolder.sdk = tutorSdk
        val raiseHand = { studentSdk.changeMetadata(Gson().toJson(HmsStudentMetaData(HandRaiseState.HR_REQ.name)), done) }
        val handRaises = { AppDriver.backend.liveSession(11)!!.getAsJsonObject("handRaises") }

        raiseHand()
        tap(tutor, R.id.ivPeople)
        val hands = tutor.findViewById<LinearLayout>(R.id.llRaisedHands)
        assertEquals(studentSdk.localPeer!!.name, hands.getChildAt(0).findViewById<TextView>(R.id.tvRaisedHandName).text.toString())
        hands.getChildAt(0).findViewById<View>(R.id.btnRejectHandRaise).performClick()
        AppDriver.settle { handRaises().get("101")?.asString == HandRaiseState.HR_NONE.name }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(student.getString(R.string.handraise_denied), student.findViewById<TextView>(R.id.tvToastMessage).text.toString())
        assertEquals(0, hands.childCount)

        raiseHand()
        AppDriver.settle(500)
        hands.getChildAt(0).findViewById<View>(R.id.btnAcceptHandRaise).performClick()
        AppDriver.settle { handRaises().get("101")?.asString == HandRaiseState.HR_ACC.name }
        assertEquals("studenthandraise", studentSdk.localPeer!!.hmsRole.name)
        assertEquals(HandRaiseState.HR_ACC.name, handRaises().get("101").asString)
    }

    @Test
    fun settingsTurnTheTutorsVideoAndTheClassChatOff() {
        val (tutor, tutorSdk) = tutorStarts()
        tap(tutor, R.id.tvSettings)
        val chat = tutor.findViewById<CheckBox>(R.id.cbSettingsChat)
        val video = tutor.findViewById<CheckBox>(R.id.cbSettingsVideo)
        assertTrue(chat.isChecked && video.isChecked)
        video.performClick()
        assertTrue(tutorSdk.localPeer!!.videoTrack!!.isMute)
        chat.performClick()

        val student = studentJoins()
        tap(student, R.id.tvLiveSessionChat)
        assertFalse(student.findViewById<View>(R.id.btnSendChat).isEnabled)
    }

    @Test
    fun trialCourseShowsTheClassCourse() {
        tutorStarts()
        val student = studentJoins()
        tap(student, R.id.tvBuyCourse)
        assertEquals("Physics Class 10 live class", student.findViewById<TextView>(R.id.tvCourseName).text.toString())
    }
}
