/*
 * Exercises the chat window under Robolectric, from both sides of a conversation and from the
 * tutor's student groups. A student reaches it from a homework detail deeplink, sends text,
 * attaches a file and records a voice note. A tutor reaches it through the student groups list.
 * openHomeworkChat is the shared entry: it signs in and opens the homework, then taps its chat
 * button. It returns the chat activity along with the conversation id from the participant extra.
 * Each sending test first counts the backend's messages for the conversation, then waits for the
 * count to grow by one and reads the new message at the old count's index. This way messages left
 * by earlier tests do not matter.
 */
package co.valmera.app.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.home.HomeKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.tests.TestResultsKit
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.chatslist.StudentGroupsActivity
import helpers.DeeplinkNavigator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The chat window a homework opens (its bound views and clicks, a sent file and voice note), the tutor's student groups and a group's chat. */
@RunWith(RobolectricTestRunner::class)
class ChatWindowTest {

    /** The student's chat with the tutor, as a homework's chat button opens it, once its title is shown; and its id. */
    private fun openHomeworkChat(): Pair<ChatWindowActivity, String> {
        TestResultsKit.freshClicks()
        HomeKit.signIn()
        val model = DeeplinkModel().apply { screen = "HOMEWORK_DETAILS"; paramOne = "21"; paramTwo = "11" }
        val homework = AppDriver.follow(DeeplinkNavigator.buildIntent(app, model)!!) as StudentHomeworkDetailActivity
        // Waits until the homework detail has loaded, shown by a non-empty topic, before tapping
        // its chat button.
        assertTrue(AppDriver.settle { homework.findViewById<TextView>(R.id.tvTopic).text.isNotEmpty() })
        homework.findViewById<android.view.View>(R.id.btnChat).performClick()
        val intent = AppDriver.nextStarted(homework)!!
        val chat = AppDriver.follow(intent) as ChatWindowActivity
        // The title shows the chat partner's name once the window has loaded its participant.
        assertTrue(AppDriver.settle { chat.textViewChatsTitle!!.text.toString() == "Ravi Tutor" })
        // The conversation id comes from the DbParticipant extra that the homework screen put in
        // the intent; either !! fails the test if it is missing.
        return chat to intent.getParcelableExtra<DbParticipant>("Participant_Parcel")!!.conversationId!!
    }

    @Test
    fun studentOpensTheChatOfAHomework_sendsAMessage_goesBack() {
        val (chat, conversationId) = openHomeworkChat()
        // Counted rather than assumed to be zero because the backend keeps messages across tests;
        // with 3 stored, the new message is expected at index 3.
        val sent = AppDriver.backend.chatMessages(conversationId).size()
        // The empty-state layout must be shown exactly when the conversation has no messages.
        assertEquals(sent == 0, chat.rlNoMessages!!.isShown)

        chat.findViewById<EditText>(R.id.editTextChatWindow).setText("When is the test?")
        chat.layoutSendChatMessage!!.performClick()
        // Both must hold: the backend received one more message and the input field was cleared
        // after sending.
        assertTrue(AppDriver.settle { AppDriver.backend.chatMessages(conversationId).size() == sent + 1 && chat.editTextChatWindow!!.text.isEmpty() })
        assertEquals("When is the test?", AppDriver.backend.chatMessages(conversationId)[sent].asJsonObject["message"].asString)
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(chat).contains("When is the test?") })
        assertFalse(chat.rlNoMessages!!.isShown)

        // The info icon starts a screen for the chat partner, identified by the EXTRA_USER_ID
        // string.
        chat.imageViewInfo!!.performClick()
        assertEquals("301", AppDriver.nextStarted(chat)!!.getStringExtra("EXTRA_USER_ID"))
        chat.findViewById<android.view.View>(R.id.layoutBackImage).performClick()
        assertTrue(chat.isFinishing)
    }

    @Test
    fun studentAttachesAFile_theTutorSeesItInTheChat() {
        val (chat, conversationId) = openHomeworkChat()
        val sent = AppDriver.backend.chatMessages(conversationId).size()
        // A 2048-byte file with varied content, so the uploaded copy can be compared byte for
        // byte.
        val pdf = File(app.cacheDir, "notes.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        chat.findViewById<android.view.View>(R.id.layoutAttachment).performClick()
        // Answers the picker that the attachment button started, as if the user chose this file;
        // the chat reads a list of Uris under SELECTED_DOCS.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(pdf))))
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(chat).contains("File: notes.pdf") })
        val message = AppDriver.backend.chatMessages(conversationId)[sent].asJsonObject
        assertEquals(listOf("media", "notes.pdf"), listOf(message["type"].asString, message["fileName"].asString))
        // The stored upload is looked up by the last path segment of the message's url and must
        // equal the bytes written.
        assertArrayEquals(pdf.readBytes(), AppDriver.backend.uploadedFile(message["url"].asString.substringAfterLast('/')))

        // Opening the same conversation as the tutor by deeplink checks that the file message is
        // also shown on the other side.
        signIn(TUTOR)
        val model = DeeplinkModel().apply { screen = "CHAT_DETAILS"; paramFour = conversationId }
        val tutorChat = AppDriver.follow(DeeplinkNavigator.buildIntent(app, model)!!) as ChatWindowActivity
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(tutorChat).contains("File: notes.pdf") })
    }

    @Test
    fun studentRecordsAVoiceNote_sentAsAnAudioMessage() {
        val (chat, conversationId) = openHomeworkChat()
        val sent = AppDriver.backend.chatMessages(conversationId).size()
        // Granted up front so that no permission prompt stands between the tap and the recorder
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.findViewById<android.view.View>(R.id.layoutSendVoiceNote).performClick()
        val hold = ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnStartStopRecording)
        // A press followed by a release on the hold button stands for holding it: down starts the
        // recording and up stops and sends it.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertTrue(AppDriver.settle { AppDriver.backend.chatMessages(conversationId).size() == sent + 1 })
        val message = AppDriver.backend.chatMessages(conversationId)[sent].asJsonObject
        assertEquals("audio", message["type"].asString)
        // The shown label is built from the file name the backend stored, since the test cannot
        // know that name in advance.
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(chat).contains("Voice note: ${message["fileName"].asString}") })
    }

    @Test
    fun tutorOpensStudentGroups() {
        signIn(TUTOR)
        val home = landOnHome()
        tapOption(home, "Student groups")
        val screen = AppDriver.follow(AppDriver.nextStarted(home)!!) as StudentGroupsActivity
        AppDriver.settle(200)
        assertEquals(app.getString(R.string.title_student_groups), screen.supportActionBar!!.title)
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.frameLayout) is ChatsListFragment)
        // The groups screen is expected to hide the bottom navigation.
        assertFalse(screen.isBottomNavVisible())

        val group = AppDriver.backend.groupChat("group-1")!!
        val last = group.getAsJsonArray("messages").last().asJsonObject["message"].asString
        // Builds the row's expected text from backend data, with name, member count and last
        // message on separate lines; a group with 4 participants gives its name, then "4 members",
        // then the last message.
        val row = listOf(group["name"].asString, "${group.getAsJsonArray("participants").size()} members", last).joinToString("\n")
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(screen).contains(row) })
        // Tapping the row's text opens that group's chat.
        clickText(screen.window.decorView, row)
        val chat = AppDriver.follow(AppDriver.nextStarted(screen)!!) as ChatWindowActivity
        // The group chat must show the group's name as its title and list the last stored message.
        assertTrue(AppDriver.settle { chat.textViewChatsTitle!!.text.toString() == group["name"].asString && AppDriver.visibleTexts(chat).contains(last) })
    }

    /**
     * Depth-first search that clicks the first TextView with matching text and stops there,
     * because any short-circuits; returns false if nothing matched.
     */
    private fun clickText(view: android.view.View, text: String): Boolean = when {
        view is TextView && view.text.toString() == text -> view.performClick()
        view is android.view.ViewGroup -> (0 until view.childCount).any { clickText(view.getChildAt(it), text) }
        else -> false
    }
}
