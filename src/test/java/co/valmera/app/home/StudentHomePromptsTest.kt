/*
 * Checks what the home does with the prompts its data carries, and with a chat-with-tutor launch.
 * The first test launches twice from one sign-in. The first run must show the full-screen
 * roadblock and the sharing dialog, start the feedback and category screens, and record the
 * roadblock and a blocked-package list locally. The second run must start nothing and show no
 * roadblock. The second test launches the home with the extras the landing builds for a chat link,
 * then polls its starts for a chat deeplink.
 */
package co.valmera.app.home

import android.content.Context
import android.content.Intent
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.home.HomeKit.launchHome
import co.valmera.app.home.HomeKit.signIn
import co.valmera.app.home.HomeKit.takeStarted
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.utils.dialogs.FullScreenDialog
import co.valmera.app.ui.student.home.StudentHomeActivity
import helpers.DeeplinkNavigator.EXTRA_DEEPLINK_MODEL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import sharing.AppSharingDialog

/** The prompts the home data drives (roadblock, app sharing, feedback, chat categories) and the tutor chat. */
@RunWith(RobolectricTestRunner::class)
class StudentHomePromptsTest {

    @Test
    fun homeDataShowsEachPromptOnce() {
        signIn()
        // The ready check waits for the roadblock dialog instead of the course card, since the
        // roadblock is what this test inspects.
        val home = launchHome { it.supportFragmentManager.findFragmentByTag("FullScreenDialog") != null }
        assertTrue(home.supportFragmentManager.findFragmentByTag("FullScreenDialog") is FullScreenDialog)
        // Roadblock 3 is saved as shown, which the second launch below depends on.
        assertTrue(app.getDataManager().getShownRoadblocks().containsKey(3))
        val sharing = ShadowDialog.getShownDialogs().filterIsInstance<AppSharingDialog>().single()
        assertEquals("Enjoying Valmera? Share it with a friend", sharing.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val started = home.takeStarted()
        // Compared as a set, so the order in which the two screens start does not matter.
        assertEquals(setOf(FeedbackActivity::class.java.name, CategoryActivity::class.java.name), started.map { it.component!!.className }.toSet())
        assertTrue(started.single { it.component!!.className == CategoryActivity::class.java.name }.getBooleanExtra("IS_FROM_STUDENT", false))
        // Loading also leaves a packages entry in the blocked_packages preferences.
        assertTrue(app.getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).contains("packages"))

        // Waits until the roadblock data has arrived, so an empty start list means nothing was
        // started after it, not merely before it.
        val again = launchHome { it.studentHomeViewModel.getRoadblocksLiveData().value != null }
        assertTrue(again.takeStarted().isEmpty())
        assertNull(again.supportFragmentManager.findFragmentByTag("FullScreenDialog"))
    }

    @Test
    fun chatWithTutorFlowOpensTheTutorsChat() {
        signIn()
        // The intent the login landing builds for a "chat with tutor" link.
        val home = AppDriver.launch(StudentHomeActivity::class.java, Intent(app, StudentHomeActivity::class.java)
            .putExtra("IS_CHAT_WITH_TUTOR_FLOW", true).putExtra("PARAM_TAB_NAME", "SCREEN_CHATS"))
        var chat: Intent? = null
        // Polls until a start carries a deeplink model; starts without one are dropped along the
        // way.
        AppDriver.settle { chat = home.takeStarted().firstOrNull { it.hasExtra(EXTRA_DEEPLINK_MODEL) }; chat != null }
        val model = chat!!.getParcelableExtra<DeeplinkModel>(EXTRA_DEEPLINK_MODEL)!!
        // The chat opens through the deeplink path, marked as an in-app link.
        assertEquals(listOf("CHAT_DETAILS", "PARAM_IS_FROM_ON_APP_LINK"), listOf(model.screen, model.paramSource))
        // Only the prefix is checked, since the rest of the conversation id is not fixed here.
        assertTrue(model.paramFour!!.startsWith("conv-"))
    }
}
