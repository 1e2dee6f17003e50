/*
 * Checks how CommonOnlinePayActivity answers its callers. Given amount, id and id-label extras, it
 * starts the Razorpay CheckoutActivity. Its payment callbacks, called directly here, set the
 * result intent and finish the activity. Success returns RESULT_OK with the amount, payment id and
 * id; an error returns RESULT_CANCELED with the code as text and the error JSON. Launching with no
 * extras toasts error_loading_try_again and finishes.
 */
package co.valmera.app.fees

import android.app.Activity
import android.content.Intent
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import com.razorpay.Checkout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Paying online: Razorpay's outcome goes back to the caller (also for a course id that is no number). */
@RunWith(RobolectricTestRunner::class)
class CommonOnlinePayTest {

    /**
     * Builds the launch intent and lets each caller add extras; the default adds none.
     */
    private fun pay(extras: Intent.() -> Unit = {}) = AppDriver.launch(CommonOnlinePayActivity::class.java,
        Intent(app, CommonOnlinePayActivity::class.java).apply(extras))

    private fun Intent.order() = putExtra("PARAM_AMOUNT", 44910L).putExtra("PARAM_ID", "ord-7").putExtra("PARAM_ID_LABEL", "orderId")

    @Test
    fun paidAndFailedPaymentsReturnTheirExtras_noExtrasCloseTheScreen() {
        // The student home sends the text "null" as the course of a card without a course list
        val paid = pay { order().putExtra("PARAM_COURSE_ID", "null") }
        // The expected class name is built from Checkout's own package, so the check follows the
        // library's package.
        assertEquals(Checkout::class.java.packageName + ".CheckoutActivity", shadowOf(paid).nextStartedActivity.component!!.className)
        paid.onPaymentSuccess("pay_7")
        val ok = shadowOf(paid).resultIntent
        assertEquals(listOf<Any?>(Activity.RESULT_OK, 44910L, "pay_7", "ord-7"), listOf(shadowOf(paid).resultCode,
            ok.getLongExtra("PARAM_AMOUNT", 0), ok.getStringExtra("PARAM_RAZORPAY_ID"), ok.getStringExtra("PARAM_ID")))
        assertTrue(paid.isFinishing)

        val failed = pay { order() }
        failed.onPaymentError(Checkout.PAYMENT_CANCELED, """{"error":"cancelled"}""")
        val cancelled = shadowOf(failed).resultIntent
        // The error code comes back as a string extra, so it is compared with the constant's text
        // form.
        assertEquals(listOf<Any?>(Activity.RESULT_CANCELED, "${Checkout.PAYMENT_CANCELED}", """{"error":"cancelled"}"""),
            listOf(shadowOf(failed).resultCode, cancelled.getStringExtra("PARAM_ERROR_CODE"), cancelled.getStringExtra("PARAM_ERROR_JSON")))

        assertTrue(pay().isFinishing)
        assertEquals(app.getString(R.string.error_loading_try_again), ShadowToast.getTextOfLatestToast())
    }
}
