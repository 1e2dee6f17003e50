/*
 * Exercises SmsRechargeActivity, opened from the tutor drawer or launched directly with a live
 * extra. The tests add the minimum count and start CommonOnlinePayActivity for a result, then hand
 * a simulated payment result back through receiveResult. The SMS count is read from the stub
 * backend through the data manager before and after, so a recharge is checked both on screen and
 * in stored data. The checks test runs through a student without permission, a failed details
 * load, a zero count, an empty payment result, and a short payment. It ends with the live-hours
 * minimum under a locale with its own digits.
 */
package co.valmera.app.drawer

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** Recharging SMS or live-class hours, reached from the tutor's drawer; and its checks. */
@RunWith(RobolectricTestRunner::class)
class SmsRechargeTest {

    /**
     * Clicks the view with that id; the !! fails the test if the view is absent.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Launches the screen with the live extra and waits until the remaining count is filled in, so
     * later taps act on loaded details.
     */
    private fun launchRecharge(live: Boolean): SmsRechargeActivity {
        val screen = AppDriver.launch(SmsRechargeActivity::class.java,
            Intent(app, SmsRechargeActivity::class.java).putExtra("live", live))
        AppDriver.settle { screen.text(R.id.tvRemaining).isNotEmpty() }
        return screen
    }

    @Test
    fun tutorRechargesSmsFromTheDrawer() {
        signIn(TUTOR)
        // The SMS count before recharging is read through the data manager, so the final check can
        // add exactly 500 to it.
        val smsLeft = app.getDataManager().fetchSmsDetails().blockingGet().smsLeft!!
        val home = landOnHome()
        tapOption(home, "Recharge SMS")
        val screen = AppDriver.follow(AppDriver.nextStarted(home)!!) as SmsRechargeActivity
        assertTrue(AppDriver.settle { screen.text(R.id.tvRemaining) == "$smsLeft" })

        screen.tap(R.id.tvAddMinimum)
        assertEquals("500", screen.text(R.id.tvCount))
        screen.tap(R.id.btnRecharge)
        val pay = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CommonOnlinePayActivity::class.java.name, pay.intent.component!!.className)
        // The pay screen is started for a result under request code 6009, and receiveResult below
        // answers that request.
        assertEquals(6009, pay.requestCode)
        // 500 SMS at 20 paise plus 18 % tax
        assertEquals(listOf<Any?>(11800L, "500", "SMS Recharge"), listOf(pay.intent.getLongExtra("PARAM_AMOUNT", 0),
            pay.intent.getStringExtra("PARAM_ID"), pay.intent.getStringExtra("PARAM_ID_LABEL")))

        // The result carries the paid amount, payment id and count. On success the screen finishes
        // with RESULT_OK, toasts sms_recharge_success, and the stored count grows by 500.
        shadowOf(screen).receiveResult(pay.intent, Activity.RESULT_OK, Intent().putExtra("PARAM_AMOUNT", 11800L)
            .putExtra("PARAM_RAZORPAY_ID", "pay_sms_1").putExtra("PARAM_ID", "500"))
        assertTrue(AppDriver.settle { screen.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(app.getString(R.string.sms_recharge_success), ShadowToast.getTextOfLatestToast())
        assertEquals(smsLeft + 500, app.getDataManager().fetchSmsDetails().blockingGet().smsLeft)
    }

    @Test
    fun rechargeChecks() {
        LoginKit.signInStudent()
        // A student opening the screen gets a no_permission toast, and the activity is already
        // finishing when launch returns.
        assertTrue(AppDriver.launch(SmsRechargeActivity::class.java).isFinishing)
        assertEquals(app.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast())

        signIn(TUTOR)
        // Taps while the details have not loaded (here their call fails) wait for them.
        AppDriver.backend.failNext("GET /v1/sms/details", 503)
        val loading = AppDriver.launch(SmsRechargeActivity::class.java)
        AppDriver.settle { ShadowToast.getTextOfLatestToast() == "The service is busy, please try again" }
        // These taps only have to pass without throwing while the details are missing; nothing is
        // asserted on this screen afterwards.
        for (id in listOf(R.id.tvClear, R.id.tvAddMinimum, R.id.btnRecharge)) loading.tap(id)
        val sms = launchRecharge(live = false)
        // With no count added, recharge toasts select_non_zero_value.
        sms.tap(R.id.btnRecharge)
        assertEquals(app.getString(R.string.select_non_zero_value), ShadowToast.getTextOfLatestToast())
        sms.tap(R.id.tvAddMinimum)
        sms.tap(R.id.btnRecharge)
        // An OK result with no extras counts as an error and toasts error_occured.
        shadowOf(sms).receiveResult(shadowOf(sms).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(app.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast())
        // The server refuses a payment short of the price, and its message is shown
        sms.tap(R.id.btnRecharge)
        // The price of 500 SMS is 11800 paise, so the 100 paid here is refused by the backend, and
        // its message reaches the toast.
        shadowOf(sms).receiveResult(shadowOf(sms).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("PARAM_RAZORPAY_ID", "pay_sms_short").putExtra("PARAM_AMOUNT", 100L).putExtra("PARAM_ID", "500"))
        assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == "The amount paid does not match the price" })

        // Live hours: the minimum is 5 hours
        val live = launchRecharge(live = true)
        // The summary is worked out in any locale, one with its own digits too.
        val locale = Locale.getDefault()
        // The default locale is swapped only around the tap and restored in finally, so other
        // tests keep their locale; tvCount must still read 5.
        Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"))
        try {
            live.tap(R.id.tvAddMinimum)
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals("5", live.text(R.id.tvCount))
        // Typing 3, below the 5-hour minimum, makes recharge toast minimun_recharge_should_be_of
        // with 5 as its argument.
        live.findViewById<EditText>(R.id.etCount)!!.setText("3")
        live.tap(R.id.btnRecharge)
        assertEquals(app.getString(R.string.minimun_recharge_should_be_of, 5L), ShadowToast.getTextOfLatestToast())
    }
}
