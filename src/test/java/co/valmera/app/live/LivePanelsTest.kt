/*
 * Runs a tutor and a student in one live class to check its side panels: chat, polls, settings and
 * the trial course. Each test starts the class through LiveKit, which keeps every screen's own
 * SDK. Messages and metadata are pushed straight from the tutor's SDK, and LiveKit.on makes the
 * student's SDK current before the student acts. tap clicks a view and lets half a second of work
 * run. The @After hook ends the room and clears LiveKit's maps, so the next test starts in an
 * empty class.
 */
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
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The live class's side panels (chat, polls, settings, trial course), tutor and student in one class. */
@RunWith(RobolectricTestRunner::class)
class LivePanelsTest {

    /**
     * Runs after each test, passed or failed, so a room left open does not carry into the next
     * test.
     */
    @After
    fun endRoom() = LiveKit.endRoom()

    private fun tap(activity: LiveSessionActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Half a second lets the click's follow-up messages and UI updates run before the caller
        // asserts.
        AppDriver.settle(500)
    }

    /**
     * Result listeners that ignore the outcome; the tests check the effects on screen or on the
     * backend instead.
     */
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
        // The tutor starts the class first, so the student has a started class to join.
        val tutor = LiveKit.tutorStarts()
        val student = LiveKit.studentJoins()
        // The tutor's message as the tutor's app sends it (the one SessionManager of this process would count it as read
        // in the tutor's open panel).
        LiveKit.sdk(tutor).sendBroadcastMessage(Gson().toJson(SendNewMessage(SendNewMessage.User("Ravi Tutor", 301, null), "Welcome")), "CHAT", sent)
        AppDriver.settle(500)
        val badge = student.findViewById<TextView>(R.id.tvUnreadCount)
        // The student's chat panel is closed, so the tutor's message raises the unread badge to 1.
        assertEquals(View.VISIBLE to "1", badge.visibility to badge.text.toString())

        // Makes the student's SDK current, so the message sent below goes out as the student's.
        LiveKit.on(student)
        tap(student, R.id.tvLiveSessionChat)
        val messages = student.findViewById<LinearLayout>(R.id.llChatMessages)
        // Each message is one TextView, formatted as sender, colon, text.
        assertEquals(listOf("Ravi Tutor: Welcome"), messages.children.map { (it as TextView).text.toString() }.toList())
        // Opening the panel clears the badge.
        assertEquals(View.GONE, badge.visibility)
        student.findViewById<EditText>(R.id.etChatMessage).setText("Hello")
        tap(student, R.id.btnSendChat)
        // The student's own message is appended after the tutor's.
        assertEquals("Asha Student: Hello", (messages.getChildAt(1) as TextView).text.toString())

        // The tutor's panel, opened only now, lists just the student's message, not the tutor's
        // own earlier send.
        tap(tutor, R.id.tvLiveSessionChat)
        val received = tutor.findViewById<LinearLayout>(R.id.llChatMessages)
        assertEquals(listOf("Asha Student: Hello"), received.children.map { (it as TextView).text.toString() }.toList())
    }

    @Test
    fun pollTakesTheAnswerUntilItsTimeIsOverThenShowsTheResults() {
        val tutor = LiveKit.tutorStarts()
        val student = LiveKit.studentJoins()
        val tutorSdk = LiveKit.sdk(tutor)
        // Poll p1 for session 11 with a 5-second limit and two options with empty text; the panel
        // labels the options A and B by position.
        val poll = CreatedPollData("p1", "11", 5, listOf(OptionData("1", ""), OptionData("2", "")))
        tutorSdk.sendBroadcastMessage(Gson().toJson(poll), "POLL_CREATED", sent)
        AppDriver.settle(500)

        tap(student, R.id.tvPolls)
        val options = student.findViewById<RadioGroup>(R.id.rgPollOptions)
        assertEquals(listOf("A", "B"), options.children.map { (it as RadioButton).text.toString() }.toList())
        // The countdown runs on the phone's clock, which the class's other work may have moved on a little.
        assertTrue(student.findViewById<TextView>(R.id.tvPollTime).text in (1..5).map { student.getString(R.string.live_poll_time_left, it) })
        // Picks the second option, whose id 2 is what the backend must record.
        options.getChildAt(1).performClick()
        tap(student, R.id.btnSubmitPoll)
        // The answer is stored under the student's id 101 in the backend's copy of session 11.
        AppDriver.settle { AppDriver.backend.liveSession(11)!!.getAsJsonObject("polls").getAsJsonObject("p1").getAsJsonObject("answers").has("101") }
        assertEquals("2", AppDriver.backend.liveSession(11)!!.getAsJsonObject("polls").getAsJsonObject("p1")
            .getAsJsonObject("answers").get("101").asString)

        // Advancing the main looper by the poll's 5 seconds runs the countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(student.getString(R.string.time_over_poll), student.findViewById<TextView>(R.id.tvPollTime).text)
        // Once the time is over, the options are disabled.
        assertFalse(options.getChildAt(0).isEnabled)

        // Option 1 at 0% and option 2 at 100%, sent as room metadata rather than as a broadcast
        // message.
        val results = PollResultDataHMS(listOf(PollResultDataHMS.Option("1", 0.0, 0), PollResultDataHMS.Option("2", 100.0, 1)))
        tutorSdk.changeMetadata(Gson().toJson(HMSMetaData(pollResults = results)), done)
        AppDriver.settle(500)
        // Each option's label gains its percentage.
        assertEquals(listOf("A 0%", "B 100%"), options.children.map { (it as RadioButton).text.toString() }.toList())
    }

    @Test
    fun settingsTurnTheTutorsVideoAndTheClassChatOff() {
        val tutor = LiveKit.tutorStarts()
        val tutorSdk = LiveKit.sdk(tutor)
        tap(tutor, R.id.tvSettings)
        val chat = tutor.findViewById<CheckBox>(R.id.cbSettingsChat)
        val video = tutor.findViewById<CheckBox>(R.id.cbSettingsVideo)
        // Both start checked: the class chat is on and the video is on.
        assertTrue(chat.isChecked && video.isChecked)
        // The camera in use: the front one, as the preview chose by default.
        assertEquals("Front camera", tutor.findViewById<TextView>(R.id.tvSettingsCamera).text.toString())
        // After the panel's own switch, it names the camera now in use.
        tap(tutor, R.id.btnSettingsSwitchCamera)
        assertEquals("Back camera", tutor.findViewById<TextView>(R.id.tvSettingsCamera).text.toString())
        video.performClick()
        // Unchecking video mutes the tutor's local video track in the SDK.
        assertTrue(tutorSdk.localPeer!!.videoTrack!!.isMute)
        // Chat is turned off before the student joins, so the student must find it already
        // disabled on arrival.
        chat.performClick()

        val student = LiveKit.studentJoins()
        tap(student, R.id.tvLiveSessionChat)
        // The student's send button is disabled.
        assertFalse(student.findViewById<View>(R.id.btnSendChat).isEnabled)
    }

    @Test
    fun trialCourseShowsTheClassCourse() {
        LiveKit.tutorStarts()
        val student = LiveKit.studentJoins()
        // Opens the trial-course panel.
        tap(student, R.id.tvBuyCourse)
        // The class's title: on the V2 join, the entity (batch) the home card names.
        assertEquals("phy10", student.findViewById<TextView>(R.id.tvCourseName).text.toString())
    }
}
