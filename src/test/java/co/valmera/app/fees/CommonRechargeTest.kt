/*
 * Tests CommonRechargeActivity, opened from the tutor drawer or by a COMMON_RECHARGE deeplink. It
 * prices a count set by quick-add buttons, can spend coins, and sends the rest to
 * CommonOnlinePayActivity for a result. Coins are set on the stub backend first. The recharge
 * header and message credits are read through the data manager before and after, to see counts
 * rise and coins fall to zero. When coins cover the whole price, no payment screen starts. The
 * checks test covers permission, a zero count, an empty result, a short payment, and a retry that
 * keeps the price.
 */
package co.valmera.app.fees

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.commonrecharge.CommonRechargeActivity
import helpers.DeeplinkNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Recharging SMS, e-mails or live hours with coins (paid on the pay-online screen); its checks. */
@RunWith(RobolectricTestRunner::class)
class CommonRechargeTest {

    private fun Activity.tap(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.useCoins() { findViewById<CheckBox>(R.id.coinsCheckBox)!!.isChecked = true }
    /**
     * The header carries the SMS and e-mail counts left; data!! fails the test if the header has
     * no data.
     */
    private fun header() = app.getDataManager().fetchRechargeHeader().blockingGet().data!!
    /**
     * The coin balance is read through the sms message-credits call; the tests expect 0L once a
     * recharge has spent the coins.
     */
    private fun coins() = app.getDataManager().fetchMessageCredits("sms").blockingGet().coinsAvailable

    /** The recharge screen as its deeplink opens it, [type] shown first, its details loaded. */
    private fun launchRecharge(type: String): CommonRechargeActivity {
        // paramOne selects the tab shown first, here sms or live.
        val link = DeeplinkModel().apply { screen = "COMMON_RECHARGE"; paramOne = type }
        val screen = AppDriver.follow(DeeplinkNavigator.buildIntent(app, link)!!) as CommonRechargeActivity
        // The wait ends either on the finish a refused user gets or on the first quick-add label,
        // so the permission check can use this helper too.
        AppDriver.settle { screen.isFinishing || screen.text(R.id.quickAddOne).isNotEmpty() }
        return screen
    }

    @Test
    fun tutorRechargesEmailsWithCoinsFromTheDrawer() {
        signIn(TUTOR)
        AppDriver.backend.setCoins(3000)
        val emailLeft = header().emailCount!!
        val home = landOnHome()
        tapOption(home, "Recharge credits")
        val screen = AppDriver.follow(AppDriver.nextStarted(home)!!) as CommonRechargeActivity
        // The SMS tab opens first with a +500 quick-add, while the secondary text shows the e-mail
        // count left.
        assertTrue(AppDriver.settle { screen.text(R.id.quickAddOne) == "+ 500" && screen.text(R.id.tvSecondaryLeftText) == "$emailLeft left" })

        // Switching to the e-mail tab makes the quick-add step 1000.
        screen.tap(R.id.secondaryTabLayout)
        assertTrue(AppDriver.settle { screen.text(R.id.quickAddOne) == "+ 1000" })
        // The count is set by the quick-add buttons, which price it: the field takes no typing.
        assertFalse(screen.findViewById<View>(R.id.amountInput)!!.isFocusable)
        screen.tap(R.id.quickAddOne)
        screen.useCoins()
        screen.tap(R.id.rechargeButton)
        // 1000 e-mails at 10 paise plus 18 % GST is ₹118; 3000 coins of a paisa take ₹30 off
        val pay = shadowOf(screen).nextStartedActivityForResult.intent
        // Amounts are in paise: 11800 less 3000 coins leaves the 8800 sent, and PARAM_ID carries
        // the count of 1000.
        assertEquals(listOf<Any?>(8800L, "1000", "email"), listOf(pay.getLongExtra("PARAM_AMOUNT", 0),
            pay.getStringExtra("PARAM_ID"), pay.getStringExtra("PARAM_ID_LABEL")))

        // The pay screen is launched from that same intent and its success callback called; its
        // result is then handed back to the recharge screen.
        val payScreen = AppDriver.follow(pay) as CommonOnlinePayActivity
        payScreen.onPaymentSuccess("pay_email_1")
        val paid = shadowOf(payScreen).resultIntent
        assertEquals(listOf<Any?>(Activity.RESULT_OK, 8800L, "pay_email_1", "1000"), listOf(shadowOf(payScreen).resultCode,
            paid.getLongExtra("PARAM_AMOUNT", 0), paid.getStringExtra("PARAM_RAZORPAY_ID"), paid.getStringExtra("PARAM_ID")))
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, paid)
        assertTrue(AppDriver.settle { screen.isFinishing })
        assertEquals(app.getString(R.string.email_recharge_success), ShadowToast.getTextOfLatestToast())
        assertEquals(emailLeft + 1000, header().emailCount)
        // All 3000 coins are spent, since they were less than the price.
        assertEquals(0L, coins())
    }

    @Test
    fun coinsCoveringThePriceRechargeWithoutPayment_liveQuickAddIsFourTimesTheMinimum() {
        signIn(TUTOR)
        // 11800 coins equal the 11800-paise price of 500 SMS, so the recharge completes on coins
        // and no activity is started.
        AppDriver.backend.setCoins(11800)
        val smsLeft = header().smsCount!!
        val sms = launchRecharge("sms")
        sms.tap(R.id.quickAddOne)
        sms.useCoins()
        sms.tap(R.id.rechargeButton)
        assertTrue(AppDriver.settle { sms.isFinishing })
        assertNull(shadowOf(sms).nextStartedActivity)
        assertEquals(app.getString(R.string.sms_recharge_success), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(smsLeft + 500, 0L), listOf(header().smsCount, coins()))

        val live = launchRecharge("live")
        live.tap(R.id.quickAddFive)
        // For live hours quickAddFive reads +20 and sets the count to 20, four times the 5-hour
        // minimum.
        assertEquals(listOf("+ 20", "20"), listOf(live.text(R.id.quickAddFive), live.text(R.id.amountInput)))
    }

    @Test
    fun rechargeChecks() {
        LoginKit.signInStudent()
        // A student is refused: the screen finishes with no_permission, which launchRecharge's
        // wait condition allows for.
        assertTrue(launchRecharge("sms").isFinishing)
        assertEquals(app.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast())

        signIn(TUTOR)
        val screen = launchRecharge("live")
        // With nothing added, recharge toasts select_non_zero_value.
        screen.tap(R.id.rechargeButton)
        assertEquals(app.getString(R.string.select_non_zero_value), ShadowToast.getTextOfLatestToast())
        screen.tap(R.id.quickAddOne)
        screen.tap(R.id.rechargeButton)
        // An OK result with no extras gives error_occured.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(app.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast())

        // The server refuses a payment short of the price, and its message is shown; a retry asks for the price again
        screen.tap(R.id.rechargeButton)
        val asked = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
            Intent().putExtra("PARAM_RAZORPAY_ID", "pay_short").putExtra("PARAM_AMOUNT", 100L).putExtra("PARAM_ID", "5"))
        assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == "The amount paid does not match the price" })
        screen.tap(R.id.rechargeButton)
        // After the refused payment, the retry must ask for the same amount; the defaults 0 and -1
        // differ, so a missing extra cannot pass.
        assertEquals(asked.getLongExtra("PARAM_AMOUNT", 0),
            shadowOf(screen).nextStartedActivityForResult.intent.getLongExtra("PARAM_AMOUNT", -1))
    }
}
