/*
 * Launches the splash activity in four situations and checks what it does next. Signed out, it
 * opens login landing with the org's login options as extras. With the base URL pointed at a dead
 * port, it shows a non-cancelable retry/exit dialog. Signed in, it passes cached user, org and
 * home-tab JSON to login landing. Started with ACTION_KILL, it toasts, schedules a restart and
 * calls System.exit, which a temporary security manager turns into an exception.
 */
package co.valmera.app.start

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission

/** The launcher screen, logged out, logged in, and asked to restart the process. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication

    @Test
    fun loggedOutOpensLoginLandingWithTheOrgsLoginParameters() {
        val splash = AppDriver.launch(KSplashActivity::class.java)
        // Waits up to 8000 ms for whatever splash starts next.
        val next = AppDriver.nextStarted(splash, 8000)!!
        assertEquals(LoginLandingActivity::class.java.name, next.component!!.className)
        // -1 is the default, so a missing extra shows up as -1 instead of passing as 0.
        val params = listOf("param_login_type", "param_to_show_alternate_options", "param_is_retry_via_call_enabled",
            "param_is_mobile_verification_required", "param_is_parent_login_available", "param_otp_mandate",
            "param_guest_login_enabled", "param_single_image_enabled").map { next.getIntExtra(it, -1) }
        // The expected values follow the key order above and are what the test backend's org
        // settings give.
        assertEquals(listOf(0, 1, 0, 1, 1, 1, 1, 0), params)
        assertEquals("IN", next.getStringExtra("param_country_code"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backendUnreachableShowsRetryExitDialog() {
        val backendUrl = AppDriver.backend.baseUrl()
        // Nothing listens on port 1.
        System.setProperty("valmera.baseUrl", "http://127.0.0.1:1/")
        // The finally restores the property so later tests reach the test backend again.
        try {
            val splash = AppDriver.launch(KSplashActivity::class.java)
            // The dialog only appears after the connection attempt fails, hence the 8000 ms limit.
            assertTrue(AppDriver.settle(8000) { ShadowDialog.getLatestDialog()?.isShowing == true })
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(app.getString(R.string.network_connection_failed),
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Not cancelable: back or an outside tap cannot dismiss it, only retry or exit.
            assertFalse(shadowOf(dialog).isCancelable)
            assertEquals(app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Retry asks again; the backend is still unreachable, so the dialog comes back.
            assertTrue(AppDriver.settle(8000) { ShadowDialog.getLatestDialog().let { it !== dialog && it.isShowing } })
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // Runs pending main-thread tasks so the exit button's finish has taken effect before
            // checking.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(splash.isFinishing)
            // Exit finishes splash without starting any other screen.
            assertEquals(null, shadowOf(splash).nextStartedActivity)
        } finally {
            System.setProperty("valmera.baseUrl", backendUrl)
        }
    }

    @Test
    fun loggedInOpensLoginLandingWithUserOrgAndTabs() {
        AppDriver.backend
        val dm = app.getDataManager()
        val phone = "9876543210"
        // A real OTP login: generate a code for the seeded phone, then log in with the backend's
        // last code and that session id; saveLogin's result must be non-null.
        val session = dm.generateOtp(phone, 1, 0, false, "LOGIN", 0, "91").blockingGet().sessionId
        assertNotNull(dm.saveLogin(dm.login(phone, AppDriver.backend.lastOtpFor(phone), 0, session, "91").blockingGet()))

        val splash = AppDriver.launch(KSplashActivity::class.java)
        val next = AppDriver.nextStarted(splash, 8000)!!
        assertEquals(LoginLandingActivity::class.java.name, next.component!!.className)
        // Each extra is a JSON string; contains() only checks that a seeded value is present, not
        // its structure.
        assertTrue(next.getStringExtra("PARAM_IS_USER_DETAILS_RESPONSE")!!.contains("Asha Student"))
        assertTrue(next.getStringExtra("PARAM_IS_ORG_DETAILS_RESPONSE")!!.contains("Valmera Academy"))
        assertTrue(next.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE")!!.contains("SCREEN_HOME"))
        // Splash also caches the cards response in the data manager.
        assertNotNull(dm.getFetchCardsResponse())
    }

    @Test
    fun killActionToastsAndRestartsTheApp() {
        AppDriver.backend
        val previous = System.getSecurityManager()
        // Every permission check passes, but exit throws, so System.exit inside the activity
        // becomes a SecurityException instead of ending the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit($status)")
        })
        val controller = Robolectric.buildActivity(KSplashActivity::class.java, Intent("ACTION_KILL"))
        var exit: Throwable? = null
        try {
            controller.setup()
        } catch (e: Throwable) {
            // The SecurityException may arrive as the cause of another exception, so the whole
            // cause chain is searched.
            exit = generateSequence(e) { it.cause }.firstOrNull { it is SecurityException }
        } finally {
            // Restored in finally whatever setup() did, so later tests run under the previous
            // manager.
            System.setSecurityManager(previous)
        }
        // checkExit puts the status in the message, so "exit(0)" proves exit was called with 0.
        assertEquals("exit(0)", exit?.message)
        assertEquals(app.getString(R.string.attempting_restart), ShadowToast.getTextOfLatestToast())
        val restart = shadowOf(controller.get()).nextStartedActivity
        assertEquals(KSplashActivity::class.java.name, restart.component!!.className)
        // Masking keeps only these two flags, so other flags on the intent do not matter, while
        // both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
