/*
 * Drives the batch picker in two flows: choosing batches for a notification, and choosing the
 * single batch a video template is made for. In the first flow, the recipients screen starts the
 * list, and the test passes the list's result back by hand with receiveResult. The recipients
 * screen then answers with the chosen batch and an empty course list. In the second flow, the
 * template player's edit button opens the same list in a one-batch mode, and its done button
 * starts the template form. Both flows wait with AppDriver.settle until the list shows three rows
 * before touching any of them.
 */
package co.valmera.app.notifications.recipients

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.grow.videos.TemplateForm
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.grow.GrowKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The tutor picks the batches a notification goes to; the list answers 143 and the recipients screen RESULT_OK.
 * The same list picks the one batch a video template is made for.
 */
@RunWith(RobolectricTestRunner::class)
class RecipientsTest {

    @Suppress("DEPRECATION")
    @Test
    fun batchesArePickedAndReturned() {
        DrawerKit.signIn(DrawerKit.TUTOR)
        val recipients = AppDriver.launch(NotificationRecipientsActivity::class.java,
            Intent(app, NotificationRecipientsActivity::class.java).putExtra("PARAM_ALL_BATCHES_SELECTED", 0))
        // Tapping the batches option starts the list activity; AppDriver.follow then runs the
        // intent it started as the next screen.
        recipients.findViewById<View>(R.id.recipients_batches)!!.performClick()
        val open = AppDriver.nextStarted(recipients)!!
        val list = AppDriver.follow(open)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Rows are bound after the screen opens, so the count label is read only once settle sees
        // three children.
        AppDriver.settle { rows.childCount == 3 }
        assertEquals("3 batches", list.findViewById<TextView>(R.id.textViewCount)!!.text.toString())

        // The "chem" query leaves one row, and the label keeps its plural wording, so it reads "1
        // batches".
        list.findViewById<SearchView>(R.id.searchView)!!.setQuery("chem", false)
        AppDriver.settle { rows.childCount == 1 }
        assertEquals("1 batches", list.findViewById<TextView>(R.id.textViewCount)!!.text.toString())
        rows.getChildAt(0).performClick()
        list.findViewById<View>(R.id.buttonDone)!!.performClick()

        val answer = shadowOf(list)
        assertEquals(143, answer.resultCode)
        // The list's answer carries each picked batch's value; the name is checked later on the
        // recipients screen's own result.
        assertEquals(listOf(12), answer.resultIntent.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_ARRAY")!!.map { it.value })
        // The list runs as a separate activity here, so its code and intent reach the recipients
        // screen only through this call, and that must happen before done is tapped.
        shadowOf(recipients).receiveResult(open, answer.resultCode, answer.resultIntent)
        recipients.findViewById<View>(R.id.recipients_done)!!.performClick()

        val result = shadowOf(recipients)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("Chemistry Class 10", result.resultIntent
            .getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_BATCHES_ARRAY")!!.single().name)
        // Only batches were picked, so the course array is present but empty.
        assertEquals(0, result.resultIntent.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_COURSES_ARRAY")!!.size)
    }

    @Suppress("DEPRECATION")
    @Test
    fun oneBatchIsPickedForAVideoTemplate() {
        val player = GrowKit.openTemplate("Admissions open")
        player.findViewById<View>(R.id.editButton)!!.performClick()
        val picker = AppDriver.follow(AppDriver.nextStarted(player)!!)
        val rows = picker.findViewById<RecyclerView>(R.id.recyclerView)!!
        AppDriver.settle { rows.childCount == 3 }
        // In this mode the select-all label is hidden and the done button reads add_batch.
        assertEquals(View.GONE, picker.findViewById<View>(R.id.labelSelectAll)!!.visibility)
        val done = picker.findViewById<TextView>(R.id.buttonDone)!!
        assertEquals(app.getString(R.string.add_batch), done.text.toString())

        // Done with nothing selected only shows the request_choose_batch toast, and no activity is
        // started.
        done.performClick()
        assertEquals(app.getString(R.string.request_choose_batch), ShadowToast.getTextOfLatestToast())

        // Row 1 is tapped before row 0; the form below gets Physics Class 10 and batch 11, the
        // batch of the later tap.
        rows.getChildAt(1).performClick()
        rows.getChildAt(0).performClick()
        done.performClick()
        val form = AppDriver.nextStarted(picker)!!
        assertEquals("Physics Class 10", form.getParcelableExtra<TemplateForm>("PARAM_TEMPLATE_FORM")!!.recipientName)
        assertEquals(true, form.getBooleanExtra("PARAM_FROM_RECIPIENTS", false))
        // The backend's last recorded video form is checked, so it must be the one this tap sent.
        assertEquals(11, AppDriver.backend.videoForms().last().get("batchId").asInt)
    }
}
