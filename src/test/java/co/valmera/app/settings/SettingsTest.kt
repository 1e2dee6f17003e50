/*
 * Drives the settings screen under Robolectric against the test backend: each test signs a seeded
 * user in with SettingsKit, opens settings, acts on its views, then checks both the screen and
 * what the backend holds. The toggle test flips the switches, polls the user's server settings
 * until they change, and reopens the screen to see the new states. The sign-out and delete tests
 * confirm an AlertDialog, capture the splash intent that follows, and then prove the local session
 * is gone and the old bearer token now gets 401 from the API.
 */
package co.valmera.app.settings

import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.network.ApiService
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.settings.SettingsKit.app
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity
import helpers.DeeplinkNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException

/** The settings screen's toggles, signing out from it, and a tutor deleting the account. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * A switch's checked state when it is visible, null otherwise, so one list compares both which
     * switches show and how they are set.
     */
    private fun CompoundButton.state() = if (visibility == View.VISIBLE) isChecked else null

    @Test
    fun togglesChangeAndAreShownAgainWhenReopened() {
        SettingsKit.signIn(SettingsKit.TUTOR)
        val first = SettingsKit.openSettings()
        val switches = listOf(R.id.pushSwitch, R.id.soundSwitch, R.id.triStateDeliverySwitch)
        // Initial states for the seeded tutor: push and sound on, tri-state off; a null here would
        // mean a switch was hidden.
        assertEquals(listOf(true, true, false), switches.map { first.findViewById<CompoundButton>(it)!!.state() })
        // One click each flips all three switches, so every expected value below is the inverse of
        // the ones above.
        switches.forEach { first.findViewById<CompoundButton>(it)!!.performClick() }
        // Push and the tri-state are the account's: wait until the server holds them.
        val dm = app.getDataManager()
        // Push must read 0 and triState 1 on the server; settle's result is asserted, so a server
        // that never updates fails the test instead of timing out silently.
        assertTrue(AppDriver.settle { dm.fetchUserSettings().blockingGet().let { it["push"].asInt == 0 && it["triState"].asInt == 1 } })

        // A new instance must show the flipped states, sound included, although sound is not among
        // the server values checked above.
        val again = SettingsKit.openSettings()
        assertEquals(listOf(false, false, true), switches.map { again.findViewById<CompoundButton>(it)!!.state() })
        // The terms sentence links its annotated part.
        val terms = again.findViewById<TextView>(R.id.settingsTnc)!!.text as Spanned
        assertEquals(1, terms.getSpans(0, terms.length, ClickableSpan::class.java).size)
    }

    @Test
    fun signOutEndsTheSessionEverywhereAndReturnsToLogin() {
        SettingsKit.signIn(SettingsKit.STUDENT)
        val dm = app.getDataManager()
        // Taken before sign-out so it can be replayed against the API afterwards.
        val token = dm.getAccessToken()!!
        // What the login screen does on its way home.
        DeeplinkNavigator.storeToken(token)
        val settings = SettingsKit.openSettings()
        // A signed-in user gets no login/register button: GONE, not merely INVISIBLE.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.loginRegisterButton)!!.visibility)

        settings.findViewById<View>(R.id.signOut)!!.performClick()
        AppDriver.settle(200)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The title is sign_out_from, then app_name, then " ?" joined with no other spacing, so
        // changing either string resource changes the expected text.
        assertEquals(app.getString(R.string.sign_out_from) + app.getString(R.string.app_name) + " ?",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        var next: android.content.Intent? = null
        // nextStartedActivity takes the intent off the shadow's queue, so the lambda keeps it in
        // next for the checks and the follow below.
        assertTrue(AppDriver.settle { next = shadowOf(app).nextStartedActivity; next != null })
        assertEquals(KSplashActivity::class.java.name, next!!.component!!.className)
        assertNull(dm.getAccessToken())
        assertFalse(dm.isLoggedIn())
        // A webview deeplink built after sign-out must carry no PARAM_ACCESS_TOKEN, showing the
        // token stored before opening settings was dropped.
        val web = DeeplinkNavigator.buildIntent(app, DeeplinkModel().apply { screen = "UTIL_WEBVIEW"; paramOne = "https://x.test" })!!
        assertNull(web.getStringExtra("PARAM_ACCESS_TOKEN"))
        // A fresh ApiService calls the backend directly with the old token; runCatching keeps the
        // HttpException so its status code can be read.
        val old = runCatching { ApiService.create(AppDriver.backend.baseUrl()).fetchUserDetails("Bearer $token").blockingGet() }
        assertEquals(401, (old.exceptionOrNull() as HttpException).code())

        // Following the splash intent, the signed-out app must move on to login landing within
        // 8000 ms.
        val splash = AppDriver.follow(next!!)
        assertEquals(LoginLandingActivity::class.java.name, AppDriver.nextStarted(splash, 8000)!!.component!!.className)
    }

    @Test
    fun tutorDeletesTheAccountOnceConfirmed_cancelKeepsIt() {
        val sunil = "9876500006"
        SettingsKit.signIn(sunil)
        // Reaches settings through the drawer's Settings option instead of
        // SettingsKit.openSettings, then waits on the same version-text condition.
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, "Settings")
        val settings = AppDriver.follow(AppDriver.nextStarted(home)!!)
        AppDriver.settle { settings.findViewById<TextView>(R.id.versionTv)!!.text.isNotEmpty() }
        // Each call taps delete-account, follows into a new DeleteUserActivity, presses the given
        // button of its confirmation dialog and returns that screen.
        val answer = { button: Int ->
            settings.findViewById<View>(R.id.deleteAccount)!!.performClick()
            val screen = AppDriver.follow(AppDriver.nextStarted(settings)!!) as DeleteUserActivity
            AppDriver.settle(200)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            screen
        }
        // Cancelling closes the delete screen and leaves both the backend user and the local
        // session in place.
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).isFinishing)
        val dm = app.getDataManager()
        val token = dm.getAccessToken()!!
        assertTrue(AppDriver.backend.userFor(sunil) != null && dm.isLoggedIn())

        // Confirming this time must delete the user on the backend, end the local session and
        // restart at splash.
        answer(DialogInterface.BUTTON_POSITIVE)
        var next: android.content.Intent? = null
        assertTrue(AppDriver.settle { next = shadowOf(app).nextStartedActivity; next != null })
        assertEquals(KSplashActivity::class.java.name, next!!.component!!.className)
        assertNull(AppDriver.backend.userFor(sunil))
        assertFalse(dm.isLoggedIn())
        val old = runCatching { ApiService.create(AppDriver.backend.baseUrl()).fetchUserDetails("Bearer $token").blockingGet() }
        assertEquals(401, (old.exceptionOrNull() as HttpException).code())
    }
}
