/*
 * Tests the OTP page of the login pager. otpPage opens the sheet, submits a contact and waits
 * until the backend holds a code and the resend timer shows. enterCode then types a code and taps
 * verify. The order matters, because a test can read the issued code from AppDriver.backend only
 * after otpPage has returned. The results are read from the intents the sheet started (opened,
 * classes), the error text and toasts.
 */
package co.valmera.app.login

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.signups.CountryResponse
import co.valmera.app.login.LoginKit.STUDENT
import co.valmera.app.login.LoginKit.STUDENT_HOME
import co.valmera.app.login.LoginKit.app
import co.valmera.app.login.LoginKit.classes
import co.valmera.app.login.LoginKit.launchSheet
import co.valmera.app.login.LoginKit.opened
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Verifying the one-time code on the login pager's OTP page against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class OtpTest {

    /** Opens the pager, submits [contact] and waits for the code the backend issued. */
    private fun otpPage(contact: String, beforeSubmit: (LoginBottomSheetActivity) -> Unit = {}): LoginBottomSheetActivity {
        val sheet = launchSheet()
        sheet.findViewById<EditText>(R.id.etContact)!!.setText(contact)
        // beforeSubmit runs after the number is typed but before the tap, so a test can change
        // conditions the submit sees, such as connectivity.
        beforeSubmit(sheet)
        sheet.findViewById<View>(R.id.primaryButton)!!.performClick()
        assertTrue(AppDriver.settle { AppDriver.backend.lastOtpFor(contact) != null })
        // The screen holds the code's session once the resend countdown starts.
        AppDriver.settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); sheet.findViewById<View>(R.id.tvResendTimer)!!.isShown }
        return sheet
    }

    private fun Activity.enterCode(code: String) {
        findViewById<EditText>(R.id.etOtp)!!.setText(code)
        findViewById<View>(R.id.llVerifyOtp)!!.performClick()
    }

    @Test
    fun existingStudentVerifiesIntoHome() {
        val sheet = otpPage(STUDENT)
        sheet.enterCode(AppDriver.backend.lastOtpFor(STUDENT))
        // A known student number that verifies leads to exactly one started screen, STUDENT_HOME.
        assertEquals(listOf(STUDENT_HOME), classes(opened(sheet)))
    }

    @Test
    fun newNumberVerifiesIntoSignUp() {
        val number = "9123400901"
        val sheet = otpPage(number)
        val code = AppDriver.backend.lastOtpFor(number)
        sheet.enterCode(code)
        val signUp = opened(sheet).single()
        assertEquals("co.valmera.app.ui.common.signup.SignUpActivityV2", signUp.component!!.className)
        // An unknown number goes to sign-up, carrying the typed number, the issued code and
        // country code IN in these three extras.
        assertEquals(listOf(number, code, "IN"),
            listOf("param_mobile_number_or_email", "param_otp_token", "param_country_code").map { signUp.getStringExtra(it) })
        assertNotNull(signUp.getParcelableExtra<UserBaseModel>("param_details"))
        assertEquals(4, signUp.getParcelableArrayListExtra<CountryResponse>("param_country")!!.size)
        assertEquals(1378, shadowOf(sheet).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun otpErrors() {
        val number = "9123400902"
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = shadowOf(connectivity)
        val online = connectivity.activeNetworkInfo
        // Connectivity is cleared only around the submit, so the no-internet toast comes from that
        // tap. The saved network info is restored before the verify checks.
        val sheet = otpPage(number) { network.setActiveNetworkInfo(null) }
        assertEquals(app.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast())
        network.setActiveNetworkInfo(online)

        val verify = sheet.findViewById<View>(R.id.llVerifyOtp)!!
        val error = sheet.findViewById<TextView>(R.id.tvErrorInfo)!!
        // With no code typed, verify starts disabled. A two-digit code is rejected on screen with
        // the wrong-OTP text.
        assertFalse(verify.isEnabled)
        sheet.enterCode("12")
        assertEquals(app.getString(R.string.wrong_otp), error.text.toString())

        val code = AppDriver.backend.lastOtpFor(number)
        // Each digit moves up by one and 9 wraps to 0, so 4729 becomes 5830: the same length, with
        // every digit different from the issued code.
        sheet.enterCode(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == "Wrong code, please try again" })
        // No screen may be started after the server rejects the code.
        assertTrue(opened(sheet, 300).isEmpty())
    }
}
