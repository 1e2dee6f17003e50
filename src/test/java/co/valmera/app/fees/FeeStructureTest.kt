/*
 * Exercises the fee-structure screen: a template built from the drawer with tax, batches and
 * instalments, then edited; the EMI switch behind its confirm dialog; and the input checks
 * reported as toasts. `launch` starts the screen directly, with or without a structure to edit,
 * and waits for its tax rate and settings to load. `saveInstalments` goes through the instalments
 * screen with FeesKit.roundTrip and returns the structure the fee-structure screen finishes with.
 * The tests compare that structure with what the backend has stored.
 */
package co.valmera.app.fees

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.fees.FeesKit.openFromDrawer
import co.valmera.app.fees.FeesKit.roundTrip
import co.valmera.app.fees.FeesKit.setEzCredit
import co.valmera.app.fees.FeesKit.tap
import co.valmera.app.login.LoginKit.app
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity
import co.valmera.app.ui.tutor.feemanagement.structure.installments.StructureInstallmentsActivity
import dialogs.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A fee-structure template made and edited from the tutor's drawer, EzCredit turned on; and their checks. */
@RunWith(RobolectricTestRunner::class)
class FeeStructureTest {

    /**
     * A null structure opens the screen for a new template; a non-null one is put in the intent
     * for editing.
     */
    private fun launch(structure: FeeStructure? = null): FeeStructureActivity {
        val screen = AppDriver.launch(FeeStructureActivity::class.java,
            Intent(app, FeeStructureActivity::class.java).apply { structure?.let { putExtra("param_fee_structure", it) } })
        // The settle result is not asserted, so a load that never completes shows up only in the
        // later checks.
        AppDriver.settle { screen.taxPercent != null && screen.feeSettingsId != -1 }
        return screen
    }

    /** Creates the instalments and saves them on the instalments screen; the structure comes back to the caller. */
    private fun saveInstalments(screen: FeeStructureActivity): FeeStructure {
        // Building instalments starts StructureInstallmentsActivity for a result, which roundTrip
        // runs and finishes.
        screen.btn_create_installments.performClick()
        // Saving on the instalments screen returns its result to the fee-structure screen, which
        // then finishes.
        roundTrip<StructureInstallmentsActivity>(screen) { it.requireViewById<Button>(R.id.btn_save_structure).performClick() }
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The finished screen hands back the saved structure under "param_fee_structure"; the `!!`
        // fails the test if it is missing.
        return shadowOf(screen).resultIntent.getParcelableExtra("param_fee_structure")!!
    }

    /**
     * Covers creating a template from the drawer and then editing it.
     */
    @Test
    fun tutorCreatesFeeStructureFromTheDrawer_andEditsIt() {
        signIn(TUTOR)
        val screen = openFromDrawer("Fee structure") as FeeStructureActivity
        // Only the tax rate is waited on here, because the total below depends on it.
        AppDriver.settle { screen.taxPercent != null }
        screen.et_template_name.setText("Class 10 term fee")
        screen.et_fee_amount.setText("1000")
        screen.et_num_installments.setText("2")
        screen.ll_tax_option.performClick()
        // The tax bottom sheet's excluding-tax option adds tax on top of the fee.
        screen.taxBottomSheet.findViewById<RadioButton>(R.id.radio_btn_fee_excluding_tax)!!.performClick()
        // 1000 with tax added on top shows 1180.0, which is a rate of 18%.
        assertEquals("1180.0", screen.tv_total_amount.text.toString())
        AppDriver.settle(100)
        // Batch selection runs on SelectMultiItemActivity; the first item is checked and
        // confirmed.
        screen.ll_batches.performClick()
        roundTrip<SelectMultiItemActivity>(screen) {
            it.requireViewById<ListView>(R.id.lv_items).setItemChecked(0, true)
            it.requireViewById<Button>(R.id.btn_done).performClick()
        }
        // The batches label shows the name of the chosen batch.
        assertEquals("Physics Class 10", screen.tv_batches.text.toString())

        // The template is created on the backend when the instalments are saved.
        val created = saveInstalments(screen)
        // The backend's copy is found by the id that came back from the instalments screen.
        val held = AppDriver.backend.feeStructures().single { it["id"].asInt == created.id }
        assertEquals("Class 10 term fee", held["name"].asString)
        // A fee of 1000 over two instalments is split evenly into 500 and 500.
        assertEquals(listOf(500, 500), held["instalments"].asJsonArray.map { it.asJsonObject["amount"].asInt })
        // The stored tax type is 2 after choosing the excluding-tax option, and the only batch
        // stored has id 11.
        assertEquals(listOf(2, 11), listOf(held["taxType"].asInt, held["batchIds"].asJsonArray[0].asJsonObject["batchId"].asInt))

        // Edit mode is entered by launching with the created structure.
        val edit = launch(created)
        edit.et_template_name.setText("Class 10 annual fee")
        val edited = saveInstalments(edit)
        // The edit keeps the same id, so it updates the template instead of adding another.
        assertEquals(created.id, edited.id)
        assertEquals("Class 10 annual fee", AppDriver.backend.feeStructures().single { it["id"].asInt == created.id }["name"].asString)

        // An unchanged fee with a fraction keeps its instalments: no prompt to build them again.
        val fractional = launch(edited.apply { amount = 1234.56 })
        // Tapping create with the amount unchanged goes straight on to the instalments screen.
        fractional.btn_create_installments.performClick()
        assertEquals(StructureInstallmentsActivity::class.java.name, AppDriver.nextStarted(fractional)!!.component!!.className)
    }

    /**
     * Covers the confirm dialog that turns the flag on, and its cancel path.
     */
    @Test
    fun tutorTurnsOnEzCredit_cancelDoesNothing() {
        signIn(TUTOR)
        // The flag starts off on the backend.
        setEzCredit(0)
        val screen = launch()
        // With the flag off, the status text says it was turned off and the checkbox stays
        // disabled.
        assertTrue(screen.tvEzCredStatus.text.startsWith("You have turned off"))
        assertTrue(!screen.cbAllowEzCred.isEnabled)

        // Tapping the status text opens a ConfirmDialog.
        screen.tvEzCredStatus.performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).tap(app.getString(R.string.cancel_caps))
        // Cancel should send nothing; the pause gives any request time to land before the flag is
        // checked.
        AppDriver.settle(300)
        assertEquals(0, AppDriver.backend.feeSettings()["ezEMIAvailable"].asInt)

        // The second tap confirms, which turns the flag on.
        screen.tvEzCredStatus.performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).tap(app.getString(R.string.yes_turn_it_on))
        // The checkbox is enabled once the update succeeds.
        assertTrue(AppDriver.settle { screen.cbAllowEzCred.isEnabled })
        assertEquals(1, AppDriver.backend.feeSettings()["ezEMIAvailable"].asInt)
        // With no fee entered, the status says the option does not apply to fees under 15000.
        assertEquals(app.getString(R.string.not_applicable_on_fee_less_than_15000), screen.tvEzCredStatus.text.toString())
    }

    /**
     * Runs the screen's input checks, one invalid field at a time.
     */
    @Test
    fun feeStructureChecks() {
        signIn(TUTOR)
        // The flag is on, so the checkbox can be checked later in the test.
        setEzCredit(1)
        val screen = launch()
        // Fills the three fields, taps create and returns the latest toast text, which is null if
        // no toast was shown.
        fun create(name: String, fee: String, instalments: String): String? {
            screen.et_template_name.setText(name)
            screen.et_fee_amount.setText(fee)
            screen.et_num_installments.setText(instalments)
            screen.btn_create_installments.performClick()
            AppDriver.settle(100)
            return ShadowToast.getTextOfLatestToast()
        }
        // The checks are ordered so each call has exactly one field wrong: name, then fee, then
        // instalment count.
        assertEquals(app.getString(R.string.please_enter_a_valid_template_name), create("", "1000", "1"))
        assertEquals(app.getString(R.string.please_enter_a_valid_fee_amount), create("Term fee", "0", "1"))
        assertEquals(app.getString(R.string.installments_should_be_more_than_0), create("Term fee", "1000", "0"))
        // With the checkbox checked, an otherwise valid fee of 1000 is refused because it is under
        // 15000.
        screen.cbAllowEzCred.isChecked = true
        assertEquals(app.getString(R.string.ezcred_not_applicable_for_fees_than_15000), create("Term fee", "1000", "1"))

        // Confirming the batch picker with nothing checked leaves no batch chosen.
        screen.ll_batches.performClick()
        roundTrip<SelectMultiItemActivity>(screen) { it.requireViewById<Button>(R.id.btn_done).performClick() }
        // The empty batch choice is refused with its own toast.
        assertEquals(app.getString(R.string.select_at_least_one_branch), ShadowToast.getTextOfLatestToast())
    }
}
