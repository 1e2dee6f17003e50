/*
 * Opens Payments from the drawer, once as a tutor and once as a caretaker, and reads the overdue
 * and upcoming lists through their row view holders. `rows` gathers the holders bound for each
 * adapter position, and `texts` reads a row's name, amount and instalment label. The caretaker
 * test checks that the tutor spinner is shown and that the tutor id kept by the data manager
 * follows the spinner's selection.
 */
package co.valmera.app.fees

import android.view.View
import android.widget.Spinner
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.fees.FeesKit.CARETAKER
import co.valmera.app.fees.FeesKit.openFromDrawer
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.feemanagement.UnpaidUpcomingAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The unpaid instalments on the tutor's Payments screen, and a caretaker picking the tutor. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {

    /**
     * mapNotNull drops positions whose rows are not laid out, so only rows currently bound are
     * returned.
     */
    private fun PaymentsActivity.rows(list: Int): List<UnpaidUpcomingAdapter.ViewHolder> {
        val rv = requireViewById<RecyclerView>(list)
        return (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it) as? UnpaidUpcomingAdapter.ViewHolder }
    }

    private fun UnpaidUpcomingAdapter.ViewHolder.texts() = listOf(tv_name, tv_amount, tv_installment).map { it.text.toString() }

    /**
     * Checks the rows of both lists for the signed-in tutor.
     */
    @Test
    fun paymentsListOverdueAndUpcomingInstalments() {
        signIn(TUTOR)
        val payments = openFromDrawer("Payments") as PaymentsActivity
        // Both lists fill asynchronously; a non-empty upcoming adapter is the signal that data has
        // arrived.
        assertTrue(AppDriver.settle { payments.upcomingAdapter.itemCount > 0 })

        // single fails if the tutor has anything other than exactly one overdue instalment.
        val overdue = payments.rows(R.id.rv_overdue).single()
        // 5000 excluding 18 % tax
        assertEquals(listOf("Asha Student", "₹5,900.00", "Physics term fee · Instalment 1"), overdue.texts())
        // Overdue rows show their date in red3.
        assertEquals(ContextCompat.getColor(app, R.color.red3), overdue.tv_date.currentTextColor)
        // Fees recorded by other tests fall due later (2031)
        val upcoming = payments.rows(R.id.rv_upcoming).take(2)
        // The first two upcoming rows are compared in order, so the expected order of the list is
        // part of the check.
        assertEquals(listOf(listOf("Kiran Student", "₹4,000.00", "Chemistry term fee · Instalment 2"),
            listOf("Asha Student", "₹5,900.00", "Physics term fee · Instalment 2")), upcoming.map { it.texts() })
        // A due date is shown relative to today, not as a date.
        assertEquals("In 3 days", upcoming[0].tv_date.text.toString())
        // The EMI indicator is hidden on the first upcoming row and shown on the second.
        assertEquals(listOf(View.GONE, View.VISIBLE), upcoming.map { it.llEzCreditAvailable.visibility })
        // A tutor gets no tutor spinner.
        assertEquals(View.GONE, payments.requireViewById<View>(R.id.spinner_tutors).visibility)
    }

    @Test
    fun caretakerPicksATutor() {
        // A caretaker can see the payments of more than one tutor.
        signIn(CARETAKER)
        val payments = openFromDrawer("Payments") as PaymentsActivity
        val picker = payments.requireViewById<Spinner>(R.id.spinner_tutors)
        // Waits for both the visible spinner and loaded rows.
        assertTrue(AppDriver.settle { picker.isShown && payments.upcomingAdapter.itemCount > 0 })
        assertEquals(listOf("Ravi Tutor", "Nina Tutor"), (0 until picker.count).map { picker.getItemAtPosition(it) })
        // The selected tutor id starts at 301, the first spinner entry.
        assertEquals(301, app.getDataManager().getSelectedTutorId())

        // Selecting the second tutor reloads both lists.
        picker.setSelection(1)
        // That tutor has no upcoming instalments and one overdue one.
        assertTrue(AppDriver.settle { payments.upcomingAdapter.itemCount == 0 && payments.overdueAdapter.itemCount == 1 })
        assertEquals("Maths tuition", payments.overdueAdapter.transactions[0].transactionName)
        // The data manager now keeps 302 as the selected tutor.
        assertEquals(302, app.getDataManager().getSelectedTutorId())
    }
}
