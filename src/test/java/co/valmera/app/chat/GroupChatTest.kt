/*
 * Drives the tutor's group chat screens under Robolectric against a backend that keeps its state
 * across tests. open signs in the tutor, lands on the home with its drawer open, and follows the
 * chosen option's intent to CreateGroupActivity. That activity serves both the new-group form and
 * an existing group's participant list. Member counts are read from the backend before each change
 * and compared after it. participantOption finds a row by its name, opens its options sheet and
 * clicks an option view by id. The contacts test installs a contacts provider for the test and
 * goes through the recipient picker, then hands the picker's result back to the group screen by
 * hand.
 */
package co.valmera.app.chat

import android.Manifest
import android.app.Activity
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.DeviceContacts
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import dialogs.ConfirmDialog
import events.ConversationEvent
import helpers.DeeplinkNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A tutor creates a group chat, manages a group's participants, adds some from the contacts; checks. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun open(option: String): CreateGroupActivity {
        signIn(TUTOR)
        val home = landOnHome()
        tapOption(home, option)
        return AppDriver.follow(AppDriver.nextStarted(home)!!) as CreateGroupActivity
    }

    /**
     * True when the count header reaches the wanted number within the settle budget; 5 members
     * must read "Participants (5)".
     */
    private fun CreateGroupActivity.participantsShown(count: Int) = AppDriver.settle { text(R.id.tvParticipantsCount) == "Participants ($count)" }

    /** Opens the options sheet of the participant named [name] and taps one of its options. */
    private fun CreateGroupActivity.participantOption(name: String, option: Int) {
        val list = findViewById<RecyclerView>(R.id.rvParticipants)
        // Only rows currently laid out are searched, and single fails if the name is not shown on
        // exactly one of them.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvParticipantName).text == name }
        row.findViewById<View>(R.id.ivParticipantOptions).performClick()
        // A settle after each click lets the sheet, and then the option's effect, appear before
        // the next step.
        AppDriver.settle(100)
        // The sheet is taken as the latest dialog, so no other dialog may open between the two
        // clicks.
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        AppDriver.settle(100)
    }

    /** The group's members as the backend holds them (the backend lives across tests). */
    private fun groupSize() = AppDriver.backend.groupChat("group-1")!!.getAsJsonArray("participants").size()

    /**
     * Null when the user id is not among the group's participants, which is how a removal is
     * checked.
     */
    private fun groupMember(userId: Int) = AppDriver.backend.groupChat("group-1")!!.getAsJsonArray("participants")
        .map { it.asJsonObject }.singleOrNull { it["userId"].asInt == userId }

    @Test
    fun tutorCreatesAGroupChat() {
        val screen = open("New group chat")
        var created: String? = null
        // Subscribed before Done is tapped so the ConversationEvent carrying the new group's id is
        // not missed; it is disposed once the screen finishes.
        val events = app.getRxBus().toObservable().subscribe { if (it is ConversationEvent) created = it.conversationId }
        screen.findViewById<EditText>(R.id.etGroupName).setText("Exam prep")
        screen.tap(R.id.btnDone)
        assertTrue(AppDriver.settle { screen.isFinishing })
        events.dispose()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The default of 0 makes a missing extra fail this check.
        assertEquals(1, shadowOf(screen).resultIntent.getIntExtra("extra_result_intent", 0))
        val group = AppDriver.backend.groupChat(created!!)!!
        assertEquals("Exam prep", group["name"].asString)
        // The first participant of the new group must be user 301.
        assertEquals(301, group.getAsJsonArray("participants")[0].asJsonObject["userId"].asInt)
    }

    @Test
    fun newGroupNeedsAName_backKeepsTheTypedName() {
        val screen = open("New group chat")
        // Done with an empty name must show the name-required toast.
        screen.tap(R.id.btnDone)
        assertEquals(app.getString(R.string.gp_name_required), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.etGroupName).setText("Draft")
        // Back still returns RESULT_OK and carries the typed draft name under PARAM_GROUP_NAME.
        screen.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Draft", shadowOf(screen).resultIntent.getStringExtra("PARAM_GROUP_NAME"))
    }

    @Test
    fun tutorRenamesTheGroup_removesAParticipant_turnsOffReplies() {
        val screen = open("Physics Class 10 doubts: participants")
        // Counted before the changes because earlier tests may have altered the shared group.
        val members = groupSize()
        assertTrue(screen.participantsShown(members))

        // tvEdit is tapped twice: the first tap allows editing the name and the second saves it,
        // which must show the success text and update the backend.
        screen.tap(R.id.tvEdit)
        screen.findViewById<EditText>(R.id.etGroupName).setText("Physics doubts")
        screen.tap(R.id.tvEdit)
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(screen).contains(app.getString(R.string.gp_name_updated_successfully)) })
        assertEquals("Physics doubts", AppDriver.backend.groupChat("group-1")!!["name"].asString)

        screen.participantOption("Kiran Student", R.id.tv_option_2)
        val confirm = ShadowDialog.getLatestDialog() as ConfirmDialog
        // The confirm dialog's DELETE button is found by walking its views for Buttons.
        buttons(confirm.window!!.decorView).single { it.text == "DELETE" }.performClick()
        assertTrue(screen.participantsShown(members - 1))
        // The removed participant is user 102, who must be gone from the backend's list.
        assertEquals(null, groupMember(102))

        // Option 1 on another participant turns off their replies, which the backend stores as
        // canReply 0.
        screen.participantOption("Asha Student", R.id.tv_option_1)
        assertTrue(AppDriver.settle { groupMember(101)!!["canReply"].asInt == 0 })

        screen.onBackPressed()
        // Back must report that the conversation needs updating.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("EXT_TO_UPDATE_CONVERSTAION", false))
    }

    @Test
    fun turningOffRepliesNeedsThePermission() {
        signIn(TUTOR)
        val home = landOnHome()
        // Opened by deeplink rather than through the drawer so the screen gets exactly these
        // params, which the test expects to leave the tutor without permission for reply changes.
        val model = DeeplinkModel().apply {
            screen = "GROUP_CHAT_PARTICIPANTS"; paramOne = "group-1"; paramTwo = "Physics Class 10 doubts"; paramThree = "1"; paramFour = "1"; paramFive = "0"
        }
        val screen = AppDriver.follow(DeeplinkNavigator.buildIntent(home, model)!!) as CreateGroupActivity
        assertTrue(screen.participantsShown(groupSize()))
        // Remembered so the last check proves that the refused change left the backend untouched.
        val canReply = groupMember(101)!!["canReply"].asInt
        screen.participantOption("Asha Student", R.id.tv_option_1)
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(screen).contains(app.getString(R.string.you_dont_have_required_permission)) })
        assertEquals(canReply, groupMember(101)!!["canReply"].asInt)
    }

    @Test
    fun tutorAddsParticipantsFromTheContacts_checksTheSelection() {
        // Registers the test's Contacts provider under the real contacts authority, and
        // READ_CONTACTS is granted so the picker can query it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val screen = open("Physics Class 10 doubts: participants")
        val members = groupSize()
        assertTrue(screen.participantsShown(members))
        screen.tap(R.id.llAddParticipants)
        val intent = AppDriver.nextStarted(screen)!!
        val picker = AppDriver.follow(intent) as SelectRecipientActivity
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // A long settle budget for the contacts to load; two rows are expected, one per contact.
        assertTrue(AppDriver.settle(15000) { list.childCount == 2 })

        picker.tap(R.id.doneButton)
        // Done with nothing checked only shows a toast asking to select contacts first.
        assertEquals(app.getString(R.string.select_contacts_first), ShadowToast.getTextOfLatestToast())

        (0 until 2).forEach { (list.getChildAt(it) as CheckBox).performClick() }
        // The first Done after checking both contacts fails with a generic error, and the progress
        // layout must be hidden again afterwards.
        picker.tap(R.id.doneButton)
        assertEquals(app.getString(R.string.error_occurred_try_again), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, picker.findViewById<View>(R.id.progressLayout)!!.visibility)
        // Fetching the organisation settings before retrying is what changes the outcome of the
        // same Done tap.
        app.getDataManager().fetchOrgSettings().blockingGet()
        picker.tap(R.id.doneButton)
        // The toast starts with cant_be_added formatted with 1 and 2, and it names the rejected
        // contact together with its number.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.cant_be_added, 1, 2)))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Zed Invalid : 12345"))
        assertTrue(AppDriver.settle { picker.isFinishing })
        // The accepted contact is user 111 in the backend, added with replies turned on.
        assertEquals(1, groupMember(111)!!["canReply"].asInt)
        // The picker's result is handed back to the group screen by hand, after which the count
        // must grow by one.
        shadowOf(screen).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertTrue(screen.participantsShown(members + 1))
    }

    /**
     * Collects every Button in the tree, depth-first.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The device contacts: one number too short, one of a user of the app written with the dial code. */
    class Contacts : DeviceContacts("Aarav Mehta" to "+91 98765 11111", "Zed Invalid" to "12345")
}
