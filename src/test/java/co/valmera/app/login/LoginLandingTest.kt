/*
 * Robolectric tests of the login landing screen, checking which screen each sign-in route starts
 * and what it stores or toasts. Each test first sets conditions: saved org settings flags, a
 * Truecaller profile or Otpless response, an installed package, tokens the backend trusts, or a
 * server that cannot be reached. It then launches the landing with launchLanding and reads the
 * screens it started with opened. The @After step clears the two SDK statics, so a profile or
 * response set by one test is not seen by the next.
 */
package co.valmera.app.login

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.method.DigitsKeyListener
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.login.LoginKit.STUDENT
import co.valmera.app.login.LoginKit.STUDENT_HOME
import co.valmera.app.login.LoginKit.app
import co.valmera.app.login.LoginKit.backendDown
import co.valmera.app.login.LoginKit.classes
import co.valmera.app.login.LoginKit.launchLanding
import co.valmera.app.login.LoginKit.opened
import co.valmera.app.login.LoginKit.savedOrgSettings
import co.valmera.app.login.LoginKit.signInStudent
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.utils.AppConstants.UserRole
import com.google.android.gms.auth.api.credentials.Credential
import com.otpless.dto.OtplessResponse
import com.otpless.views.OtplessManager
import com.truecaller.android.sdk.TrueError
import com.truecaller.android.sdk.TrueProfile
import com.truecaller.android.sdk.TruecallerSDK
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What is started on the login landing screen. */
@RunWith(RobolectricTestRunner::class)
class LoginLandingTest {

    /**
     * sharedProfile and response are static, so they would otherwise survive into the next test.
     */
    @After
    fun resetSdks() {
        TruecallerSDK.sharedProfile = null
        OtplessManager.response = null
    }

    /**
     * Fails with a NullPointerException when the view is missing, instead of returning null.
     */
    private fun Activity.view(id: Int): View = findViewById(id)!!

    /**
     * Text comes from the app's resources, so the comparison matches whatever string the screen
     * shows.
     */
    private fun toast(id: Int) = app.getString(id)

    /** Answers the hint picker the landing started with [id]. */
    private fun pickHint(landing: LoginLandingActivity, id: String) {
        // The hint picker is the next activity started for a result. The test checks its request
        // code and answers it with RESULT_OK and a Credential whose id is the picked number or
        // email.
        val picker = shadowOf(landing).nextStartedActivityForResult
        assertEquals(200, picker.requestCode)
        shadowOf(landing).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder(id).build()))
    }

    private fun assertLoginSheet(intent: Intent, identifier: String) {
        assertEquals(LoginBottomSheetActivity::class.java.name, intent.component!!.className)
        val model = intent.getParcelableExtra<DeeplinkModel>("DEEPLINK_MODEL")!!
        // The sheet must be opened for screen UTIL_LOGIN_REGISTRATION at level_1, with the
        // identifier passed as paramTwo.
        assertEquals(listOf("UTIL_LOGIN_REGISTRATION", "level_1", identifier), listOf(model.screen, model.paramOne, model.paramTwo))
    }

    @Test
    fun landingOpensLoginSheet_signedInUserGoesHome() {
        val landing = launchLanding()
        landing.view(R.id.layoutLoginInput).performClick()
        // Tapping the input area with nothing entered opens the sheet with "0" as the identifier.
        assertLoginSheet(opened(landing).single(), "0")

        signInStudent()
        // Once signed in, a fresh landing starts only the home screen.
        assertEquals(listOf(STUDENT_HOME), classes(opened(launchLanding())))
    }

    @Test
    fun truecallerOneTapSignsIn() {
        savedOrgSettings { isTruecallerEnabled = 1 }
        // The backend trusts the profile's "tc-key-1" payload for the student's number, so one tap
        // signs in and goes home.
        TruecallerSDK.sharedProfile = TrueProfile("Asha", "Student", STUDENT, null, "tc-key-1")
        AppDriver.backend.trustProfileToken("tc-key-1", STUDENT)
        val landing = launchLanding()
        landing.view(R.id.btnTruecaller).apply { assertTrue(isShown) }.performClick()
        assertEquals(listOf(STUDENT_HOME), classes(opened(landing)))
    }

    @Test
    fun truecallerFailureToasts_exceptSilentErrorTypes() {
        savedOrgSettings { isTruecallerEnabled = 1 }
        // The profile is untrusted and is then cleared after the launch, so the tap ends in the
        // truecaller_error toast.
        TruecallerSDK.sharedProfile = TrueProfile("Asha", "Student", STUDENT, null, "tc-untrusted")
        val landing = launchLanding()
        TruecallerSDK.sharedProfile = null
        landing.view(R.id.btnTruecaller).performClick()
        assertEquals(toast(R.string.truecaller_error), ShadowToast.getTextOfLatestToast())

        val shown = ShadowToast.shownToastCount()
        // Failures of these three error types add no toast and open nothing.
        listOf(2, 13, 14).forEach { landing.trueScope.callback.onFailureProfileShared(TrueError(it)) }
        assertEquals(shown, ShadowToast.shownToastCount())
        assertTrue(opened(landing, 300).isEmpty())
    }

    @Test
    fun whatsAppLoginSignsIn() {
        // The button needs both the com.whatsapp package and the renderUIForOTPLess flag. The
        // backend trusts the response's token for the student.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        savedOrgSettings { renderUIForOTPLess = 1 }
        OtplessManager.response = OtplessResponse(JSONObject().put("token", "wa-token-1").put("waNumber", "91$STUDENT"), null)
        AppDriver.backend.trustProfileToken("wa-token-1", STUDENT)
        val landing = launchLanding()
        landing.view(R.id.btnOtpless).apply { assertTrue(isShown) }.performClick()
        assertEquals(listOf(STUDENT_HOME), classes(opened(landing)))
    }

    @Test
    fun whatsAppButtonNeedsFlagAndApp_answerWithoutAccountIgnored() {
        savedOrgSettings { renderUIForOTPLess = 1 }
        // With the flag but without the package the button is hidden, and with the package but the
        // flag at 0 it is hidden too.
        assertFalse(launchLanding().view(R.id.btnOtpless).isShown)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        savedOrgSettings { renderUIForOTPLess = 0 }
        assertFalse(launchLanding().view(R.id.btnOtpless).isShown)

        savedOrgSettings { renderUIForOTPLess = 1 }
        val landing = launchLanding()
        // The flag and package are both present, but the response is null, so the tap opens
        // nothing, shows no toast and leaves the landing running.
        landing.view(R.id.btnOtpless).performClick()
        assertTrue(opened(landing, 500).isEmpty())
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(landing.isFinishing)
    }

    @Test
    fun hintedNumberOpensLoginSheetPrefilled() {
        val landing = launchLanding()
        // The picked "+919812345678" reaches the sheet as "9812345678", which is also what fills
        // the contact field.
        pickHint(landing, "+919812345678")
        val next = opened(landing).single()
        assertLoginSheet(next, "9812345678")
        val sheet = AppDriver.follow(next)
        // The 300 ms idle lets the sheet finish its delayed page set-up, as launchSheet also waits
        // for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertEquals("9812345678", sheet.findViewById<EditText>(R.id.etContact)!!.text.toString())
    }

    @Test
    fun invalidHintToasts() {
        val mobile = launchLanding()
        // "12345" is rejected as a mobile number. loginType 1 switches the landing to email, so
        // "not-an-email" gets the email toast, and neither hint opens anything.
        pickHint(mobile, "12345")
        assertEquals(toast(R.string.check_entered_number), ShadowToast.getTextOfLatestToast())
        assertTrue(opened(mobile, 300).isEmpty())

        savedOrgSettings { loginType = 1 }
        val email = launchLanding()
        pickHint(email, "not-an-email")
        assertEquals(toast(R.string.check_entered_email), ShadowToast.getTextOfLatestToast())
        assertTrue(opened(email, 300).isEmpty())
    }

    @Test
    fun guestExploresHome() {
        val landing = launchLanding()
        landing.view(R.id.tvExploreAsGuest).performClick()
        assertEquals(listOf(STUDENT_HOME), classes(opened(landing)))
        // The guest route stores GUEST as the current user type.
        assertEquals(UserRole.GUEST.value, app.getDataManager().getCurrentUserType())
    }

    @Test
    fun guestErrorShowsMessage() {
        // The settings are saved before backendDown, so the landing has them without reaching the
        // server. Inside backendDown the guest call fails with a non-blank toast, opens nothing
        // and leaves no login.
        savedOrgSettings()
        backendDown {
            val landing = launchLanding()
            landing.view(R.id.tvExploreAsGuest).performClick()
            AppDriver.settle { ShadowToast.getLatestToast() != null }
            assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
            assertTrue(opened(landing, 300).isEmpty())
            assertFalse(app.getDataManager().isLoggedIn())
        }
    }

    /**
     * The VIEW intent carries the app-link URI and is addressed explicitly to the landing
     * activity.
     */
    private fun appLink(path: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://app.valmera.co$path"), app, LoginLandingActivity::class.java)

    @Test
    fun appLinkOpensRoutedHomeTab() {
        signInStudent()
        // "/x/store/12" routes to home with tab SCREEN_STORE, tab id "12" and funnel action
        // "onAppLink".
        val store = opened(launchLanding(appLink("/x/store/12"))).single()
        assertEquals(STUDENT_HOME, store.component!!.className)
        assertEquals(listOf("SCREEN_STORE", "12", "onAppLink"),
            listOf("PARAM_TAB_NAME", "PARAM_TAB_ID", "LAST_FUNNEL_ACTION").map { store.getStringExtra(it) })
    }

    @Test
    fun unreadableAppLinkGoesHome() {
        signInStudent()
        // last() is used because screens may be started before home for an unreadable link.
        assertEquals(STUDENT_HOME, classes(opened(launchLanding(appLink("/x/browser/A")))).last())
    }

    @Test
    fun updateDialogOnlyWhenTheServerAsks() {
        try {
            AppDriver.backend.setForceUpdate("1.4.0", "1.0")
            ValmeraApplication.checkForceUpdate = true
            launchLanding()
            // Waiting for checkForceUpdate to turn false confirms the check ran, so "no dialog" is
            // not just a check that has not happened yet.
            assertTrue(AppDriver.settle { !ValmeraApplication.checkForceUpdate })
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

            AppDriver.backend.setForceUpdate("1.5.0", "1.5.0")
            ValmeraApplication.checkForceUpdate = true
            launchLanding()
            val message = "A new version of the app is available."
            // With "1.5.0" and "1.5.0" the update message shows in a dialog that cannot be
            // cancelled.
            assertTrue(AppDriver.settle {
                ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message
            })
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertFalse(shadowOf(dialog).isCancelable)
        } finally {
            // The finally block restores the backend's update values even if an assertion fails,
            // so later tests see no update dialog.
            AppDriver.backend.setForceUpdate("1.4.83.8", "1.0")
        }
    }

    @Test
    fun modeSwitchLinkFlipsMobileAndEmail() {
        savedOrgSettings { toShowAlternateOption = 0 }
        val landing = launchLanding()
        val hint = landing.view(R.id.tvLoginHint) as TextView
        val input = landing.view(R.id.etLoginInput) as EditText
        // With this saved setting the hint carries exactly one clickable span, and single() fails
        // if there is none or more than one.
        fun tapLink() = (hint.text as Spanned).getSpans(0, hint.text.length, ClickableSpan::class.java).single().onClick(hint)
        // Lists the landing's loginType, whether input is limited to digits, and the max length of
        // the input's only filter.
        fun mode() = listOf(landing.loginType, input.keyListener is DigitsKeyListener, (input.filters.single() as InputFilter.LengthFilter).max)

        tapLink()
        // Email mode gives loginType 1, free text, up to 50 characters and an email input type,
        // with the country code hidden. The second tap returns to 0, digits only and 10
        // characters.
        assertEquals(listOf(1, false, 50), mode())
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.inputType)
        assertFalse(landing.view(R.id.tvCountryCode).isShown)
        tapLink()
        assertEquals(listOf(0, true, 10), mode())
        assertTrue(landing.view(R.id.tvCountryCode).isShown)
    }
}
