/*
 * Covers the tutor's enquiry screens against the stub backend. These are the list reached from the
 * drawer, EnquiryDetailsActivity, and the edit, SMS, history and batch-picker screens it starts.
 * Each test acts through views, menus and dialogs, then reads the stored enquiry JSON from
 * AppDriver.backend to confirm its status, notes, activities, batch ids or deletion. Helpers
 * handle the multi-step parts: opening details with the stored enquiry, changing status through
 * its dialog, and picking tomorrow's date and then its time in two picker fragments. A tutor is
 * signed in before every test.
 */
package co.valmera.app.enquiry

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.fees.FeesKit.openFromDrawer
import co.valmera.app.fees.FeesKit.roundTrip
import co.valmera.app.fees.FeesKit.tap
import co.valmera.app.login.LoginKit.app
import co.valmera.app.settings.SettingsKit.snackbar
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.ui.tutor.enquiry.list.EnquiryListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The tutor's enquiries from the drawer, an enquiry's status, edit, SMS, history, follow-ups, deletion, enrolment; checks. */
@RunWith(RobolectricTestRunner::class)
class EnquiryTest {

    @Before
    fun signInTutor() = signIn(TUTOR)

    /** The details screen of the held enquiry [id], opened as the list opens it. */
    private fun details(id: Int): EnquiryDetailsActivity {
        // The held enquiry is loaded through the data manager, so the extra carries what the
        // backend stores; an empty TutorBaseModel and PARAM_IS_EDITABLE true go along with it.
        val enquiry = app.getDataManager().getEnquiry(id, -1).blockingGet()
        val screen = AppDriver.launch(EnquiryDetailsActivity::class.java, Intent(app, EnquiryDetailsActivity::class.java)
            .putExtra("param_enquiry", enquiry).putExtra("PARAM_CURRENT_TUTOR", TutorBaseModel()).putExtra("PARAM_IS_EDITABLE", true))
        AppDriver.settle(300)
        return screen
    }

    private fun changeStatus(screen: Activity, status: String) {
        // Opens the status dialog and taps the entry with the given label through FeesKit's tap on
        // the dialog.
        screen.requireViewById<View>(R.id.editStatusButton).performClick()
        AppDriver.settle(100)
        ShadowDialog.getLatestDialog().tap(status)
    }

    /** Picks a follow-up of [button] at [hour]:00 tomorrow through the date and time pickers. */
    private fun scheduleTomorrow(screen: EnquiryDetailsActivity, button: Int, hour: Int) {
        // Calendar.add rolls month and year over, so on the last day of a month this gives the
        // first day of the next.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        screen.requireViewById<View>(button).performClick()
        AppDriver.settle(100)
        // The last fragment of each picker type is taken, because one test can call this helper
        // twice on the same screen.
        val date = (screen.supportFragmentManager.fragments.last { it is DatePickerDialogFragment } as DialogFragment).dialog as DatePickerDialog
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(100)
        val time = (screen.supportFragmentManager.fragments.last { it is TimePickerDialogFragment } as DialogFragment).dialog as TimePickerDialog
        // Minutes are fixed at 0, so the follow-up lands on the whole hour.
        time.updateTime(hour, 0)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(100)
    }

    /**
     * Returns enquiry id's activities array from the stub backend as JSON objects; a stored
     * follow-up appears as one entry.
     */
    private fun activities(id: Int) = AppDriver.backend.enquiry(id)["activities"].asJsonArray.map { it.asJsonObject }

    @Test
    fun tutorOpensAnEnquiryFromTheDrawer_andChangesItsStatus() {
        val list = openFromDrawer("Enquiries") as EnquiryListActivity
        val rows = list.requireViewById<RecyclerView>(R.id.rv_enquiries)
        // Row 1 is clicked, and the checks below expect enquiry 602, so the list's order decides
        // which enquiry opens.
        AppDriver.settle { rows.findViewHolderForAdapterPosition(1) != null }
        rows.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<View>(R.id.ll_item).performClick()
        val screen = AppDriver.follow(AppDriver.nextStarted(list)!!) as EnquiryDetailsActivity
        AppDriver.settle(300)
        assertEquals("Priya Nair", screen.requireViewById<TextView>(R.id.nameText).text.toString())
        // A mobile number shows with its label although the source is empty.
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.mobileLabel).visibility)

        changeStatus(screen, "Not interested")
        val status = screen.requireViewById<TextView>(R.id.statusText)
        AppDriver.settle { status.text.toString() == "Not interested" }
        assertEquals("Not interested", status.text.toString())
        // The screen shows the label, while the backend stores the status in snake_case.
        assertEquals("not_interested", AppDriver.backend.enquiry(602)["status"].asString)
    }

    @Test
    fun tutorSchedulesAFollowUp_andMarksItDone() {
        val screen = details(601)
        scheduleTomorrow(screen, R.id.callActivityButton, 10)
        val rows = screen.requireViewById<RecyclerView>(R.id.activitiesRecycler)
        AppDriver.settle { rows.findViewHolderForAdapterPosition(0) != null }
        // single fails the test if scheduling stored anything other than exactly one activity.
        val held = activities(601).single()
        assertEquals(listOf("call", "created"), listOf(held["type"].asString, held["status"].asString))
        // presenter.formatEndTime builds the expected text from tomorrow at 10:00. Only the first
        // 16 characters of each string are compared, so whatever follows them may differ.
        assertEquals(screen.presenter.formatEndTime(Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0)
        }).substring(0, 16), held["endTime"].asString.substring(0, 16))

        // Clicking the activity row opens a dialog whose mark-done view changes the stored
        // activity's status to done.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppDriver.settle(100)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_mark_done).performClick()
        AppDriver.settle { activities(601).single()["status"].asString == "done" }
        assertEquals("done", activities(601).single()["status"].asString)
    }

    @Test
    fun tutorEditsAnEnquiry() {
        val screen = details(601)
        screen.requireViewById<View>(R.id.editButton).performClick()
        val edit = roundTrip<EditEnquiryActivity>(screen) {
            // A blank name is refused with a snackbar; then a name and notes are entered and
            // saved, and the edit screen must return RESULT_OK.
            it.requireViewById<EditText>(R.id.etName).setText(" ")
            it.requireViewById<View>(R.id.btnSave).performClick()
            assertEquals("Please enter the name", snackbar(it))
            it.requireViewById<EditText>(R.id.etName).setText("Rohan Mehta")
            it.requireViewById<EditText>(R.id.etNotes).setText("Prefers Sunday mornings")
            it.requireViewById<View>(R.id.btnSave).performClick()
        }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // The details screen must show the new notes after the edit returns, and the backend must
        // hold the same text.
        assertEquals("Prefers Sunday mornings", screen.requireViewById<TextView>(R.id.notesText).text.toString())
        assertEquals("Prefers Sunday mornings", AppDriver.backend.enquiry(601)["notes"].asString)
    }

    @Test
    fun tutorTextsAnEnquiry_andReadsItsHistory() {
        val screen = details(602)
        changeStatus(screen, "Interested")
        // The stored status is confirmed before the SMS is sent, so the history below holds both
        // events.
        AppDriver.settle { AppDriver.backend.enquiry(602)["status"].asString == "interested" }
        screen.requireViewById<View>(R.id.smsButton).performClick()
        roundTrip<CreateMessageActivity>(screen) {
            it.requireViewById<EditText>(R.id.etMessage).setText("Your demo class is on Sunday at 10")
            it.requireViewById<View>(R.id.btnSend).performClick()
        }
        assertEquals("SMS sent", ShadowToast.getTextOfLatestToast())

        screen.requireViewById<View>(R.id.historyButton).performClick()
        val history = AppDriver.follow(AppDriver.nextStarted(screen)!!)
        // History rows end with text after a middle dot, so they are matched by prefix.
        AppDriver.settle { AppDriver.visibleTexts(history).any { it.startsWith("SMS sent") } }
        val rows = AppDriver.visibleTexts(history)
        assertTrue(rows.any { it.startsWith("Status changed to interested · ") })
        assertTrue(rows.any { it.startsWith("SMS sent to 9876522222: Your demo class is on Sunday at 10 · ") })
    }

    @Test
    fun tutorDeletesAnEnquiry() {
        val screen = details(605)
        // Deleting goes through the options menu and a confirmation dialog; afterwards the screen
        // finishes with RESULT_OK and the backend has no enquiry 605.
        shadowOf(screen).clickMenuItem(R.id.item_delete)
        AppDriver.settle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertNull(AppDriver.backend.enquiry(605))
    }

    @Test
    fun tutorEnrolsAnEnquiryInBatches() {
        val screen = details(604)
        changeStatus(screen, "Enrolled")
        roundTrip<SelectMultiItemActivity>(screen) {
            // The second batch in the list is checked; the stored batchIds must then be [12], and
            // the enquiry's student must be in batch chem10, so this index must match that batch.
            it.requireViewById<ListView>(R.id.lv_items).setItemChecked(1, true)
            it.requireViewById<Button>(R.id.btn_done).performClick()
        }
        AppDriver.settle { AppDriver.backend.enquiry(604)["batchIds"].asJsonArray.size() > 0 }
        // The picked batches reach the call.
        val student = AppDriver.backend.userFor("9876533333")
        assertTrue(AppDriver.backend.batchWithCode("chem10")["studentIds"].asJsonArray.contains(student["id"]))
        assertEquals(listOf(12), AppDriver.backend.enquiry(604)["batchIds"].asJsonArray.map { it.asInt })
        // After enrolment the details screen shows the student_added snackbar.
        assertEquals(app.getString(R.string.student_added), snackbar(screen))
    }

    @Test
    fun checks_missingExtras_overlappingFollowUp_enrolOrSmsWithoutMobile() {
        // Without extras the details screen finishes at once and shows enquiry_display_error.
        val bare = AppDriver.launch(EnquiryDetailsActivity::class.java, Intent(app, EnquiryDetailsActivity::class.java))
        assertTrue(bare.isFinishing)
        assertEquals(app.getString(R.string.enquiry_display_error), snackbar(bare))

        val screen = details(603)
        scheduleTomorrow(screen, R.id.demoButton, 16)
        AppDriver.settle { activities(603).size == 1 }
        // A second follow-up at the same hour tomorrow is refused with enquiry_time_alert_msg, and
        // the activity count stays 1.
        scheduleTomorrow(screen, R.id.counsellingButton, 16)
        assertEquals(app.getString(R.string.enquiry_time_alert_msg), snackbar(screen))
        assertEquals(1, activities(603).size)

        // Enquiry 603 lacks what enrolment needs, so choosing a batch shows not_enough_details and
        // leaves batchIds empty.
        changeStatus(screen, "Enrolled")
        roundTrip<SelectMultiItemActivity>(screen) {
            it.requireViewById<ListView>(R.id.lv_items).setItemChecked(0, true)
            it.requireViewById<Button>(R.id.btn_done).performClick()
        }
        assertEquals(app.getString(R.string.not_enough_details), snackbar(screen))
        assertEquals(0, AppDriver.backend.enquiry(603)["batchIds"].asJsonArray.size())

        // The SMS screen still opens, but sending from it is refused with a snackbar because the
        // enquiry has no mobile number.
        screen.requireViewById<View>(R.id.smsButton).performClick()
        val sms = AppDriver.follow(AppDriver.nextStarted(screen)!!)
        sms.requireViewById<EditText>(R.id.etMessage).setText("Hello")
        sms.requireViewById<View>(R.id.btnSend).performClick()
        assertEquals("This enquiry has no mobile number", snackbar(sms))
    }
}
