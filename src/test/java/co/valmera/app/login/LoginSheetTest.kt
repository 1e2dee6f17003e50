/*
 * Drives the login pager in Robolectric: each test opens it with launchSheet, types a contact,
 * taps the primary or secondary button, then checks the ViewPager's page index, the code the
 * backend issued, a toast, or whether the sheet is finishing.
 */
package co.valmera.app.login

import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.login.LoginKit.app
import co.valmera.app.login.LoginKit.backendDown
import co.valmera.app.login.LoginKit.launchSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The step-by-step login pager opened by the UTIL_LOGIN_REGISTRATION deeplink. */
@RunWith(RobolectricTestRunner::class)
class LoginSheetTest {

    @Test
    fun level1OpensLoginPage_primaryAdvances_secondaryCloses() {
        val sheet = launchSheet()
        val pager = sheet.findViewById<ViewPager>(R.id.viewPager)!!
        // The sheet starts on index 1, not 0, and a valid number moves it to index 2.
        assertEquals(1, pager.currentItem)
        sheet.findViewById<EditText>(R.id.etContact)!!.setText("9123400801")
        sheet.findViewById<View>(R.id.primaryButton)!!.performClick()
        assertEquals(2, pager.currentItem)
        // Reaching page 2 doesn't by itself show that the request was sent; the backend holding a
        // code for the number does.
        assertTrue(AppDriver.settle { AppDriver.backend.lastOtpFor("9123400801") != null })

        // From page 2 the secondary button closes the whole sheet.
        sheet.findViewById<View>(R.id.secondaryButton)!!.performClick()
        assertTrue(sheet.isFinishing)
    }

    @Test
    fun orgSettingsErrorBuildsPagesWithDefaults_invalidContactStays() = backendDown {
        val sheet = launchSheet()
        val pager = sheet.findViewById<ViewPager>(R.id.viewPager)!!
        // With backendDown the adapter still holds three pages and the sheet still starts on index
        // 1.
        assertEquals(listOf(3, 1), listOf(pager.adapter!!.count, pager.currentItem))
        assertFalse(sheet.findViewById<View>(R.id.tvSwitchMode)!!.isShown)

        sheet.findViewById<EditText>(R.id.etContact)!!.setText("12345")
        sheet.findViewById<View>(R.id.primaryButton)!!.performClick()
        // A five-digit number is rejected with a toast, and the page stays on index 1.
        assertEquals(app.getString(R.string.check_entered_number), ShadowToast.getTextOfLatestToast())
        assertEquals(1, pager.currentItem)
    }
}
