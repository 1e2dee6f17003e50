/*
 * Covers registration on SignUpActivityV2 and the intro on RevampOnBoardingActivity, all driven on
 * Robolectric's main looper with time advanced by hand. The new-user test fills the form, follows
 * the OTP bottom sheet, types the code the backend generated, hands the sheet's result back to the
 * sign-up screen and checks the created backend user. The form test checks which error each bad
 * field shows and that nothing is started. The onboarding test pages through or skips the intro,
 * draws a frame so the pager settles, and checks where get-started leads for a student and for a
 * tutor.
 */
package co.valmera.app.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.registrationtutor.AfterTutorSignupActivity
import co.valmera.app.ui.common.signup.SignUpActivityV2
import co.valmera.app.ui.common.signup.onboarding.RevampOnBoardingActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.utils.AppConstants.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Finishing registration, and the onboarding intro. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    private val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication

    /** The sign-up screen as the login step opens it for a new user who logged in with [identifier]. */
    private fun openSignUp(identifier: String, loginType: Int): SignUpActivityV2 {
        // AppDriver.backend is read before any request, and the org settings are fetched and
        // awaited so the form opens with them already loaded; the mobile pattern check relies on
        // them.
        AppDriver.backend
        app.getDataManager().fetchOrgSettings().blockingGet()
        // Extras as the login step sends them: loginType 1 puts the identifier in email, any other
        // value in mobile.
        return AppDriver.launch(SignUpActivityV2::class.java, Intent(app, SignUpActivityV2::class.java)
            .putExtra("param_mobile_number_or_email", identifier)
            .putExtra("param_details", UserBaseModel().apply { if (loginType == 1) email = identifier else mobile = identifier })
            .putExtra("param_country_code", "IN").putExtra("param_login_type", loginType)
            .putExtra("param_is_mobile_verification_required", 1))
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * Null when the view is not shown, so comparing against a message also proves the error is
     * visible.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.let { if (it.isShown) it.text.toString() else null }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due.
     */
    private fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Robolectric lays screens out but never draws them; a frame drawn a second later ends the pager's scroll. */
    private fun Activity.drawFrame() {
        passTime(1000)
        // Draws into an ARGB_8888 bitmap the size of the decor view, which needs the window
        // already laid out with nonzero width and height.
        window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
    }

    @Test
    fun newUserVerifiesMobileAndLandsOnStudentHome() {
        val email = "neha.0210@valmera.test"
        val mobile = "9123402100"
        // E-mail login, so the form asks for name and mobile.
        val signUp = openSignUp(email, loginType = 1)
        signUp.type(R.id.etUsername, "Neha Verma")
        signUp.type(R.id.etEditMobile, mobile)
        // Name plus mobile is enough to enable submit.
        assertTrue(signUp.findViewById<View>(R.id.btnSubmit)!!.isEnabled)
        signUp.tap(R.id.btnSubmit)

        val otpIntent = AppDriver.nextStarted(signUp)!!
        assertEquals(LoginBottomSheetActivity::class.java.name, otpIntent.component!!.className)
        val model = otpIntent.getParcelableExtra<DeeplinkModel>("DEEPLINK_MODEL")!!
        // The OTP sheet is told, through DEEPLINK_MODEL, to verify only, and which number to
        // verify.
        assertEquals(listOf("verification_only", mobile), listOf(model.paramOne, model.paramTwo))
        val otpScreen = AppDriver.follow(otpIntent)
        passTime(250) // the OTP page gets the contact 200 ms after it opens
        // The code is typed once the screen holds its session: the resend countdown starts then.
        assertTrue(AppDriver.settle { passTime(1000); otpScreen.findViewById<View>(R.id.tvResendTimer)!!.isShown })
        // lastOtpFor reads back the code the backend generated for this mobile.
        otpScreen.type(R.id.etOtp, AppDriver.backend.lastOtpFor(mobile)!!)
        otpScreen.tap(R.id.llVerifyOtp)
        assertTrue(otpScreen.isFinishing)
        // Robolectric does not return results between activities on its own, so the sheet's result
        // code and intent are delivered to the sign-up screen by hand.
        shadowOf(signUp).receiveResult(otpIntent, shadowOf(otpScreen).resultCode, shadowOf(otpScreen).resultIntent)

        val home = AppDriver.nextStarted(signUp)!!
        assertEquals(StudentHomeActivity::class.java.name, home.component!!.className)
        val user = AppDriver.backend.userFor(email)!!
        // The backend user must hold the typed name, the verified mobile and the student role as
        // its type.
        assertEquals(listOf("Neha Verma", mobile, UserRole.STUDENT.value),
            listOf(user.get("name").asString, user.get("mobile").asString, user.get("type").asInt))
    }

    @Test
    fun formChecksShowErrorsAndSendNothing() {
        // Mobile login: the name and e-mail are asked. The button stays off without a name; the screen checks again.
        val byMobile = openSignUp("9123402101", loginType = 0)
        assertFalse(byMobile.findViewById<View>(R.id.btnSubmit)!!.isEnabled)
        byMobile.tap(R.id.btnSubmit)
        assertEquals(app.getString(R.string.fill_this_too), byMobile.text(R.id.tvErrorName))
        byMobile.type(R.id.etUsername, "Ravi")
        byMobile.type(R.id.etEditEmail, "ravi@")
        byMobile.tap(R.id.btnSubmit)
        // "ravi@" has no domain, so the e-mail error shows even with a name present.
        assertEquals(app.getString(R.string.enter_valid_email), byMobile.text(R.id.tvErrorEmail))

        // E-mail login: the mobile is asked, checked against the org's pattern.
        val byEmail = openSignUp("ravi.0210@valmera.test", loginType = 1)
        byEmail.type(R.id.etUsername, "Ravi")
        assertFalse(byEmail.findViewById<View>(R.id.btnSubmit)!!.isEnabled)
        byEmail.tap(R.id.btnSubmit)
        // An empty mobile gives enter_valid_mobile.
        assertEquals(app.getString(R.string.enter_valid_mobile), byEmail.text(R.id.tvErrorPhone))
        byEmail.type(R.id.etEditMobile, "12345")
        byEmail.tap(R.id.btnSubmit)
        // A non-empty mobile that fails the org's pattern gets invalid_mobile_info, a different
        // message from the empty case.
        assertEquals(app.getString(R.string.invalid_mobile_info), byEmail.text(R.id.tvErrorPhone))

        // Lets pending work run for 500 ms so any delayed start would be recorded before the null
        // checks.
        AppDriver.settle(500)
        assertNull(shadowOf(byMobile).nextStartedActivity)
        assertNull(shadowOf(byEmail).nextStartedActivity)
    }

    @Test
    fun onboardingLeadsToSignUpOrTutorPage() {
        val student = AppDriver.launch(RevampOnBoardingActivity::class.java,
            Intent(app, RevampOnBoardingActivity::class.java).putExtra("param_mobile_number_or_email", "9123402102"))
        // Three Next taps reach the last page; get-started only shows once drawFrame ends the
        // scroll.
        repeat(3) { student.tap(R.id.tvNext) }
        student.drawFrame()
        assertTrue(student.findViewById<View>(R.id.btnGetStarted)!!.isShown)
        student.tap(R.id.btnGetStarted)
        val signUp = shadowOf(student).nextStartedActivity
        assertEquals(SignUpActivityV2::class.java.name, signUp.component!!.className)
        // The identifier given to the intro is forwarded to sign-up, and the intro finishes.
        assertEquals("9123402102", signUp.getStringExtra("param_mobile_number_or_email"))
        assertTrue(student.isFinishing)

        val tutor = AppDriver.launch(RevampOnBoardingActivity::class.java,
            Intent(app, RevampOnBoardingActivity::class.java).putExtra("param_type", UserRole.TUTOR.value))
        // With param_type TUTOR, skipping leads get-started to AfterTutorSignupActivity instead of
        // sign-up.
        tutor.tap(R.id.tvSkip)
        tutor.drawFrame()
        assertTrue(tutor.findViewById<View>(R.id.btnGetStarted)!!.isShown)
        tutor.tap(R.id.btnGetStarted)
        assertEquals(AfterTutorSignupActivity::class.java.name, shadowOf(tutor).nextStartedActivity.component!!.className)
    }
}
