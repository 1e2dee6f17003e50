/*
 * Drives the tutor's fee record form end to end and checks what reaches the test backend and the
 * Payments list. The `record` helper signs in, saves a two-instalment fee structure directly
 * through the data manager, then fills the form's student, name, date, structure and discount,
 * taps done and waits for the form to finish with RESULT_OK. Two tests then read the result back,
 * from the Payments upcoming list or from the backend's stored fee records. The settings test
 * instead flips the EMI switch while the backend is told to fail the next settings update, and
 * checks that the flag changes only after the retry.
 */
package co.valmera.app.fees

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.data.model.payments.structure.StructureInstalment
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.fees.FeesKit.openFromDrawer
import co.valmera.app.fees.FeesKit.setEzCredit
import co.valmera.app.fees.FeesKit.withText
import co.valmera.app.login.LoginKit.app
import co.valmera.app.tests.TestResultsKit
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.feemanagement.UnpaidUpcomingAdapter
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordPresenter
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** On the fee record form opened from the tutor's drawer: a fee recorded; the EzCredit switch, through a failed call and its retry. */
@RunWith(RobolectricTestRunner::class)
class FeeRecordTest {

    @Test
    fun tutorRecordsAFee_itsInstalmentsShowOnPayments() {
        // A discount of 500 against a structure of two 1000 instalments.
        record("Revision term fee", "500")

        // Payments loads asynchronously, so the test waits on the adapter's data rather than on
        // the views.
        val payments = openFromDrawer("Payments") as PaymentsActivity
        val list = payments.requireViewById<RecyclerView>(R.id.rv_upcoming)
        // Exactly two matching transactions are expected, one per instalment of the saved
        // structure.
        assertTrue(AppDriver.settle { payments.upcomingAdapter.transactions.count { it.transactionName == "Revision term fee" } == 2 })
        // RecyclerView binds only rows that are laid out, so each matching index is scrolled to
        // and waited on before its view holder is read.
        val rows = payments.upcomingAdapter.transactions.withIndex().filter { it.value.transactionName == "Revision term fee" }.map { (i, _) ->
            list.scrollToPosition(i)
            // findViewHolderForAdapterPosition gives null until the scrolled row is bound, so the
            // wait uses it as the readiness test.
            AppDriver.settle { list.findViewHolderForAdapterPosition(i) != null }
            (list.findViewHolderForAdapterPosition(i) as UnpaidUpcomingAdapter.ViewHolder).let { row ->
                listOf(row.tv_name, row.tv_amount, row.tv_installment).map { it.text.toString() } }
        }
        // The expected amounts show the whole 500 discount taken from instalment 1 (1000 − 500 =
        // 500), while instalment 2 keeps its full 1000.
        assertEquals(listOf(listOf("Asha Student", "₹500.00", "Revision term fee · Instalment 1"),
            listOf("Asha Student", "₹1,000.00", "Revision term fee · Instalment 2")), rows)
    }

    /**
     * Covers a settings update that fails and then succeeds when retried.
     */
    @Test
    fun ezCreditSwitchUpdatesTheStatus_afterRetry() {
        // Signs the tutor in before the flag is written on the backend.
        signIn(TUTOR)
        // Forces the flag off on the backend so the screen starts from a known state.
        setEzCredit(0)
        val record = openFromDrawer("Record a fee") as FeeRecordActivity
        // Waits for the screen to hold a settings id other than -1 before reading the status text,
        // so the text reflects the loaded setting.
        assertTrue(AppDriver.settle { record.feeSettingsId != -1 })
        assertEquals(app.getString(R.string.fee_record_ezcred_off), record.tvEzCredStatus.text.toString())

        // The next PUT to the settings endpoint is answered with 503.
        AppDriver.backend.failNext("PUT /v1/fees/ezcred-settings", 503)
        // Tapping the checkbox sends the update, which meets the scripted failure.
        record.cbAllowEzCredit.performClick()
        val root = record.window.decorView
        // The retry control is found by its text anywhere under the window's decor view, since the
        // test does not depend on which view shows it.
        assertTrue(AppDriver.settle { withText(root, app.getString(R.string.retry)) != null })
        // The failed request leaves the backend flag at 0.
        assertEquals(0, AppDriver.backend.feeSettings()["ezEMIAvailable"].asInt)

        // The retry resends the update, which now succeeds.
        withText(root, app.getString(R.string.retry))!!.performClick()
        // The status text changes only once the successful response arrives, so it is waited on.
        assertTrue(AppDriver.settle { record.tvEzCredStatus.text.toString() == app.getString(R.string.fee_record_ezcred_on) })
        assertEquals(1, AppDriver.backend.feeSettings()["ezEMIAvailable"].asInt)
        // The presenter's own status matches the backend's flag after the retry.
        assertEquals(1, record.presenter.getStatus())
    }

    /**
     * Checks how a discount made of a single point is stored.
     */
    @Test
    fun aDiscountOfJustAPoint_isRecordedAsNoDiscount() {
        // A discount of "." is not a number, so the form should record no discount.
        record("Point fee", ".")
        // Both instalments are stored at their full 1000, with no discount taken from either.
        assertEquals(listOf(1000.0, 1000.0), AppDriver.backend.feeRecords()
            .filter { it["transactionName"].asString == "Point fee" }.map { it["discountedAmount"].asDouble })
    }

    /** Signs the tutor in, fills the fee record form (a student, [transactionName], a date, a structure, [discount]) and sends it. */
    private fun record(transactionName: String, discount: String) {
        // Each call signs in again, so tests do not rely on an earlier session.
        signIn(TUTOR)
        TestResultsKit.freshClicks()
        // The structure is saved on the backend before the form opens; blockingGet waits for the
        // save and returns the stored copy that is later handed to the form.
        val structure = app.getDataManager().saveFeeStructure(FeeStructure().apply {
            // A total of 2000 split into two 1000 instalments, tied to batch 11.
            name = "$transactionName structure"; amount = 2000.0; batchIds = arrayListOf(BatchBaseModel().apply { batchId = 11 })
            // One instalment is due on the joining date and the other one month after it.
            instalments = arrayListOf(StructureInstalment().apply { amount = 1000; trigger = "DATE_OF_JOINING" },
                StructureInstalment().apply { amount = 1000; trigger = "NUMBER_OF_MONTHS_AFTER_DOJ"; triggerValue = 1 })
        }, false).blockingGet()
        // The form is reached through the drawer, not launched directly.
        val record = openFromDrawer("Record a fee") as FeeRecordActivity
        // The presenter is cast to read the student list it loads.
        val students = (record.presenter as FeeRecordPresenter<*>)
        // Waits until the student list has loaded and is not empty, so the picker has rows to
        // offer.
        assertTrue(AppDriver.settle { students.students?.isNotEmpty() == true })
        // This row opens the student picker dialog, which is then taken as the latest dialog.
        record.findViewById<android.view.View>(R.id.ll_select_student).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // indexOfFirst returns -1 when no student has the name, so a missing seed student shows up
        // as a wrong click rather than an error here.
        picker.listView.performItemClick(null, students.students.indexOfFirst { it.name == "Asha Student" }, 0)
        // The positive button confirms the checked student.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        record.et_transaction_name.setText(transactionName)
        // Lets the form handle the typed name before the date is chosen.
        AppDriver.settle(100)
        // Opens a date picker dialog; the date is set on it and confirmed with its positive
        // button.
        record.tv_select_date.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2031, 2, 1) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(100)
        // Choosing a structure starts FeeStructureActivity for a result.
        record.findViewById<android.view.View>(R.id.ll_select_fee_structure).performClick()
        // That screen is never run; its start intent is taken so a result can be delivered against
        // it.
        val pick = shadowOf(record).nextStartedActivityForResult.intent
        assertEquals(FeeStructureActivity::class.java.name, pick.component!!.className)
        // The saved structure is returned under "param_fee_structure" with RESULT_OK, as the
        // structure screen would return it.
        shadowOf(record).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("param_fee_structure", structure))
        record.et_discount.setText(discount)
        AppDriver.settle(100)
        // Tapping done sends the record; the form finishes only when the save goes through.
        record.findViewById<android.view.View>(R.id.b_done).performClick()
        assertTrue(AppDriver.settle { record.isFinishing })
        // RESULT_OK tells the form's caller that a fee was recorded.
        assertEquals(Activity.RESULT_OK, shadowOf(record).resultCode)
    }
}
