/*
 * Drives the course card's purchase from a signed-in student's home. Both tests sign in through
 * HomeKit, launch the home from the login landing, then drain the screens the home started while
 * loading, so each later single() check sees only what the test itself caused. The first test
 * follows Buy now through the fake backend's cart into the payment screen. It then simulates a
 * gateway failure and hands the payment screen's result back to the home by hand. The second test
 * calls onCheckoutDeeplink directly with hand-built card deeplinks, to check that a bad coupon or
 * a refused cart lands on the fallback deeplink.
 */
package co.valmera.app.home

import co.valmera.app.AppDriver
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.home.HomeKit.launchHome
import co.valmera.app.home.HomeKit.signIn
import co.valmera.app.home.HomeKit.takeStarted
import co.valmera.app.login.LoginKit.opened
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import com.razorpay.Checkout
import helpers.DeeplinkNavigator.EXTRA_DEEPLINK_MODEL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Buying the course on the home's course card (coupon, gateways, cart, payment screen). */
@RunWith(RobolectricTestRunner::class)
class StudentHomeCheckoutTest {

    @Test
    fun buyNowChecksOutWithTheCoupon_unpaidPaymentOpensTheCartsErrorPage() {
        signIn()
        // takeStarted empties the home's started-activity list, so the payment screen below is the
        // only start left for opened() to find.
        val home = launchHome().apply { takeStarted() }
        home.binding.layoutStickyCard.tvBuyNow.performClick()
        val pay = opened(home).single()
        assertEquals(CommonOnlinePayActivity::class.java.name, pay.component!!.className)
        // The fake backend records every cart it creates. The newest one is the click's, and its
        // orderId, amount and redemptionId must match the extras the payment screen receives.
        val cart = AppDriver.backend.carts().last()
        assertEquals(cart["orderId"].asString, pay.getStringExtra("PARAM_ID"))
        assertEquals(44910L, cart["amount"].asLong)
        // The amount is checked on both the backend cart and the extra, so any change to it on the
        // way to the payment screen fails here.
        assertEquals(44910L, pay.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals(cart["redemptionId"].asString, pay.getStringExtra("PARAM_REDEMPTION_ID"))
        assertEquals("SAVE10", pay.getStringExtra("PARAM_COUPON_CODE"))

        // Following the intent turns it into a running payment screen, whose start must itself
        // open the Razorpay checkout activity (named here from the SDK's package).
        val payScreen = AppDriver.follow(pay) as CommonOnlinePayActivity
        assertEquals(Checkout::class.java.packageName + ".CheckoutActivity", opened(payScreen).single().component!!.className)
        // Razorpay's page can't reach its server here: the SDK reports a network error, and the payment screen cancels.
        payScreen.onPaymentError(Checkout.NETWORK_ERROR, null)
        assertTrue(payScreen.isFinishing)
        // Robolectric does not deliver activity results on its own, so the payment screen's result
        // code and intent are handed to the home as the answer to its request.
        shadowOf(home).receiveResult(pay, shadowOf(payScreen).resultCode, shadowOf(payScreen).resultIntent)
        val next = opened(home).single()
        // After the failure the home opens a course web view. Its URL must end with the cart's
        // orderId and status=failed, and the same URL must also be set directly as PARAM_URL.
        val model = next.getParcelableExtra<DeeplinkModel>(EXTRA_DEEPLINK_MODEL)!!
        assertEquals("COURSE_OVERVIEW_WEBVIEW", model.screen)
        assertTrue(model.paramOne!!.endsWith("orderId=${cart["orderId"].asString}&status=failed"))
        assertEquals(model.paramOne, next.getStringExtra("PARAM_URL"))
    }

    /** A card's checkout deeplink for [courseInfo] (RecentCourseInfoCardModel JSON), as the home's cards pass it. */
    private fun checkout(courseInfo: String) = DeeplinkModel().apply {
        screen = "PAYMENT_CHECKOUT"; paramThree = "COURSE"; paramFour = courseInfo; paramFive = "chk-101-41"
    }

    @Test
    fun unknownCouponToastsAndOpensTheFallback_refusedCartOpensTheFallback() {
        signIn()
        val home = launchHome().apply { takeStarted() }
        // On either failure the home opens this fallback instead of a payment screen, so its
        // paramOne must show up as PARAM_URL.
        val fallback = DeeplinkModel().apply { screen = "COURSE_OVERVIEW_WEBVIEW"; paramOne = "course-41" }
        // Cart count taken before both calls, so the check at the end proves that neither call
        // stored a cart.
        val carts = AppDriver.backend.carts().size

        // An unknown coupon: the home toasts the backend's message and opens the fallback.
        home.onCheckoutDeeplink(fallback, checkout("""{"couponCode":"NOPE","currentAmount":49900,"courseList":[41],"courseStringArray":"[41]"}"""))
        assertEquals("course-41", opened(home).single().getStringExtra("PARAM_URL"))
        assertEquals("Invalid coupon code", ShadowToast.getTextOfLatestToast())

        // A course that is not on sale: the gateways answer, the cart is refused with 400.
        home.onCheckoutDeeplink(fallback, checkout("""{"currentAmount":100,"courseList":[99]}"""))
        // The second fallback start must again be the only new one, after the first was taken off
        // the list above.
        assertEquals("course-41", opened(home).single().getStringExtra("PARAM_URL"))
        assertEquals(carts, AppDriver.backend.carts().size)
    }
}
