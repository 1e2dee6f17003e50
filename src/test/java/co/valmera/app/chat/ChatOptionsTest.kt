/*
 * Drives, under Robolectric, the two screens the student home opens by itself: a chat-category
 * sheet and a customer-feedback sheet. openedFromHome signs in the seeded student, launches the
 * home and waits until it has started the requested activity. Each test follows that intent, then
 * finds and taps views by their text by walking the view tree. Each test then checks the confirm
 * dialog, and also what the data manager or backend now holds. The tests change the signed-in
 * student's stored state, so they read that state back rather than assume a starting value.
 */
package co.valmera.app.chat

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.home.HomeKit.KIRAN
import co.valmera.app.home.HomeKit.launchHome
import co.valmera.app.home.HomeKit.signIn
import co.valmera.app.home.HomeKit.takeStarted
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.dynamiccard.bottomsheets.CategoriesBottomSheet
import dialogs.ConfirmDialog
import helpers.DeeplinkNavigator.EXTRA_DEEPLINK_MODEL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The chat categories and the customer feedback the student home opens (for Kiran, whose state they change). */
@RunWith(RobolectricTestRunner::class)
class ChatOptionsTest {

    /**
     * Flattens a view tree depth-first with each view before its children, so a TextView nested in
     * two layouts comes after both of them; a leaf yields just itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun View.texts() = views(this).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * single throws when no TextView, or more than one, shows exactly this text, so a tap never
     * lands on a guessed view.
     */
    private fun View.tap(text: String) = views(this).filterIsInstance<TextView>().single { it.text.toString() == text }.performClick()

    /** The screen of this class that the student home opens for Kiran. */
    private fun openedFromHome(screen: Class<*>): Intent {
        signIn(KIRAN)
        val home = launchHome { true }
        var started: Intent? = null
        // The home starts screens asynchronously, so this keeps polling the started intents until
        // one targets the requested class; intents for other screens are passed over.
        AppDriver.settle { started = home.takeStarted().firstOrNull { it.component?.className == screen.name }; started != null }
        // The !! fails the test if settle gave up before the screen was started.
        return started!!
    }

    @Test
    fun studentJoinsAChatCategory() {
        // A rotation rebuilds the screen, which shows its sheet once again.
        val screen = AppDriver.recreate(AppDriver.follow(openedFromHome(CategoryActivity::class.java)) as CategoryActivity)
        // Exactly one sheet after the rebuild: a restored sheet plus a newly shown one would make
        // the count two.
        assertTrue(AppDriver.settle { screen.supportFragmentManager.fragments.count { it is CategoriesBottomSheet } == 1 })
        val sheet = screen.supportFragmentManager.findFragmentByTag("CategoriesBottomSheet") as CategoriesBottomSheet
        // The category names load asynchronously, so both must be shown before a tap can find its
        // text.
        assertTrue(AppDriver.settle { sheet.requireView().texts().containsAll(listOf("Class 10 doubts", "Board exam tips")) })
        sheet.requireView().tap("Board exam tips")
        sheet.requireView().tap("Submit")
        assertTrue(AppDriver.settle { ShadowDialog.getLatestDialog() is ConfirmDialog })
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains("You have joined Board exam tips"))
        // Read back through the data manager rather than the UI, so this proves the join reached
        // the stored categories and that only the tapped one is selected.
        val joined = app.getDataManager().fetchCategories().blockingGet().categories!!.filter { it.selected }.map { it.name }
        assertEquals(listOf("Board exam tips"), joined)
    }

    @Test
    fun studentAnswersTheFeedback_opensItsNextScreen() {
        val screen = AppDriver.follow(openedFromHome(FeedbackActivity::class.java)) as FeedbackActivity
        assertTrue(AppDriver.settle { screen.bottomSheet?.view?.texts()?.contains("I need more practice") == true })
        val sheet = screen.bottomSheet!!.requireView()
        sheet.tap("I need more practice")
        sheet.tap("Submit")
        assertTrue(AppDriver.settle { ShadowDialog.getLatestDialog() is ConfirmDialog })
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(dialog.texts().contains("Your tutor will share more practice tests"))
        // Waits until the backend has recorded this feedback as submitted and with answers before
        // the chosen answer is read.
        assertTrue(AppDriver.settle { AppDriver.backend.feedbackRequest(8).let { it["submitted"].asBoolean && it.has("answers") } })
        // single also asserts that exactly one answer was sent.
        assertEquals(2, AppDriver.backend.feedbackRequest(8).getAsJsonArray("answers").single().asInt)
        // After submitting, the data manager returns no pending customer feedback model.
        assertNull(app.getDataManager().fetchCustomerFeedback(null).blockingGet().getCustomerFeedbackModel())

        // Okay must both finish the feedback screen and start the next screen through a deeplink
        // model, which is expected to target the chats screen.
        dialog.tap("Okay")
        assertTrue(screen.isFinishing)
        val next = shadowOf(screen).nextStartedActivity.getParcelableExtra<DeeplinkModel>(EXTRA_DEEPLINK_MODEL)!!
        assertEquals("SCREEN_CHATS", next.screen)
    }
}
