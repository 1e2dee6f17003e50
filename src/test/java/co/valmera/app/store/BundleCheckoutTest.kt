/*
 * Buys a store course from the student home card through RecommendBundleCourseActivity.
 * openCheckout signs in and waits until the single bundle row and a priced submit button are
 * shown; pay follows the started CommonOnlinePayActivity, calls its payment callback directly and
 * delivers the result back by hand. The tests then read the order the test backend recorded: its
 * course IDs, coupon, amount and status.
 */
package co.valmera.app.store

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.home.HomeKit
import co.valmera.app.login.LoginKit.opened
import co.valmera.app.store.StoreKit.cardIntent
import co.valmera.app.store.StoreKit.tap
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.razorpay.Checkout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Buying a store course with a bundle course and a coupon, from the student home's card. */
@RunWith(RobolectricTestRunner::class)
class BundleCheckoutTest {

    private fun openCheckout(): RecommendBundleCourseActivity {
        HomeKit.signIn()
        val screen = StoreKit.open<RecommendBundleCourseActivity>(cardIntent("BUNDLE_CHECKOUT"))
        val bundle = screen.findViewById<RecyclerView>(R.id.rvBundleCourses)!!
        // One bundle row and a non-empty submit label mean the prices have loaded.
        AppDriver.settle { bundle.childCount == 1 && screen.submit().text.isNotEmpty() }
        return screen
    }

    private fun Activity.submit() = findViewById<Button>(R.id.btnSubmit)!!

    /** The payment screen [screen] started, with its result handed back as the system would. */
    private fun pay(screen: Activity, result: (CommonOnlinePayActivity) -> Unit): Intent {
        // single() fails unless exactly one activity was started.
        val pay = opened(screen).single()
        assertEquals(CommonOnlinePayActivity::class.java.name, pay.component!!.className)
        val payScreen = AppDriver.follow(pay) as CommonOnlinePayActivity
        result(payScreen)
        // Robolectric does not return the result on its own, so the pay screen's code and intent
        // are handed to the checkout; the 300 ms settle lets it act on them.
        shadowOf(screen).receiveResult(pay, shadowOf(payScreen).resultCode, shadowOf(payScreen).resultIntent)
        AppDriver.settle(300)
        return pay
    }

    @Test
    fun bundleWithCouponCreatesTheOrder_paysItsAmount_andVerifies() {
        val screen = openCheckout()
        // Store course alone: ₹499.00 − ₹49.90 coupon = ₹449.10.
        assertEquals("Pay ₹449.10", screen.submit().text.toString())
        // The row's text joins title and price with two spaces.
        tap(screen.findViewById<RecyclerView>(R.id.rvBundleCourses)!!, "Class 10 Science Revision  ₹299.00")
        AppDriver.settle { screen.submit().text.toString() == "Pay ₹748.10" }
        val rows = screen.findViewById<RecyclerView>(R.id.rvPriceDetails)!!
        AppDriver.settle { rows.childCount == 3 }
        // The coupon stays at ₹49.90 after the bundle is added: ₹499.00 + ₹299.00 = ₹798.00, less
        // ₹49.90 = ₹748.10.
        assertEquals(listOf("Courses: ₹798.00", "Coupon SAVE10: ₹-49.90", "To pay: ₹748.10"),
            (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })

        screen.submit().performClick()
        val pay = pay(screen) { it.onPaymentSuccess("pay_bundle_1") }
        val order = AppDriver.backend.storeOrders().last()
        assertEquals(setOf(41, 42), order.getAsJsonArray("courseIds").map { it.asInt }.toSet())
        assertEquals("SAVE10", order.get("couponCode").asString)
        // The amount is in hundredths of a rupee: ₹748.10 × 100 = 74810, and the pay intent
        // carries the same value.
        assertEquals(74810L, order.get("amount").asLong)
        assertEquals(74810L, pay.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals(order.get("orderId").asString, pay.getStringExtra("PARAM_ID"))
        // PARAM_COURSE_ID holds the store course's id, not the bundle's.
        assertEquals("41", pay.getStringExtra("PARAM_COURSE_ID"))
        AppDriver.settle { screen.isFinishing }
        // After a successful payment the order is marked PAID and the checkout finishes with
        // RESULT_OK.
        assertEquals("PAID", AppDriver.backend.storeOrders().last().get("status").asString)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun emptyStateAsksForOne_cancelledPaymentCloses() {
        val screen = openCheckout()
        // An empty state name forces checkout to ask for one, so submit opens a bottom sheet
        // instead of payment.
        screen.onStateSelected(GetOverviewModel.States().apply { name = "" })
        screen.submit().performClick()
        AppDriver.settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(shadowOf(screen).peekNextStartedActivity() == null)

        // The sheet lists two states; choosing one and confirming goes on to payment.
        sheet.findViewById<RecyclerView>(R.id.rv_country)!!.let { AppDriver.settle { it.childCount == 2 }; tap(it, "Karnataka") }
        sheet.findViewById<Button>(R.id.btn_bottom)!!.performClick()
        val pay = pay(screen) { it.onPaymentError(Checkout.NETWORK_ERROR, null) }
        assertEquals("Karnataka", pay.getStringExtra("PARAM_STATE"))
        assertTrue(screen.isFinishing)
        // A payment error still finishes the screen, with the chosen state passed as PARAM_STATE
        // and the order left CREATED.
        assertEquals("CREATED", AppDriver.backend.storeOrders().last().get("status").asString)
    }
}
