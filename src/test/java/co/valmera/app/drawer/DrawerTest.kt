/*
 * Drives the tutor and parent home screens and their side drawer under Robolectric. Each test
 * signs a user in, through DrawerKit, LoginKit, or signUp on the data manager, and then reaches a
 * home activity. It then taps drawer options, the child spinner or the search screen, and checks
 * the started intent, the session kept by the data manager, or the visible texts. The stub backend
 * in AppDriver supplies the served options, the linked children and the survey flag. The survey
 * test sets that flag on the shared backend and turns it back off in a finally block.
 */
package co.valmera.app.drawer

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit.PARENT
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.optionNames
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The side drawer of the tutor and parent homes (a parent links a student), and its checks. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    /**
     * Reads a TextView's current text as a String; the !! makes a missing view fail the test at
     * once instead of comparing against null.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun tutorLandsOnHomeWithTheServedOptions_tapOpensTheScreen() {
        signIn(TUTOR)
        val home = landOnHome()
        assertTrue(home is HomeActivity)
        assertEquals("Ravi Tutor", home.text(R.id.tvName))
        assertTrue(home.findViewById<View>(R.id.llPremiumAccountSection)!!.isShown)
        // Only the first six served option names are compared, so options listed after them do not
        // affect this check.
        assertEquals(listOf("Settings", "Change language", "Recharge SMS", "Payments", "Edit a student's parent", "Profile picture"),
            optionNames(home).take(6))

        tapOption(home, "Settings")
        // The settings screen is checked by its class name string, and only the started intent is
        // inspected; that screen is never launched here.
        assertEquals("co.valmera.app.ui.common.settings.SettingsActivity", AppDriver.nextStarted(home)!!.component!!.className)
    }

    @Test
    fun parentSwitchesChild() {
        signIn(PARENT)
        val home = landOnHome()
        assertTrue(home is ParentHomeActivity)
        // apply asserts the child spinner is visible before clicking it, so a parent home without
        // the picker fails here rather than at the dialog lookup.
        home.findViewById<View>(R.id.spinnerChildren)!!.apply { assertTrue(isShown) }.performClick()
        AppDriver.settle { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing the first child sends the app back to the login landing screen. The selected
        // child id is then read from the data manager, and a freshly landed home must name that
        // student in its bio line.
        shadowOf(dialog.listView).performItemClick(0)

        assertEquals(LoginLandingActivity::class.java.name, AppDriver.nextStarted(home)!!.component!!.className)
        assertEquals(501, app.getDataManager().getSelectedChild())
        assertEquals(app.getString(R.string.currently_viewing_student, "Asha Student"), landOnHome().text(R.id.tvBio))
    }

    @Test
    fun parentWithoutLinkedStudentIsAskedToLinkOne() {
        AppDriver.backend.trustProfileToken("drawer-new-parent", "9123403501")
        val session = app.getDataManager()
        // The token is registered on the stub backend before signUp, and the result is saved with
        // saveLogin, so landOnHome finds a signed-in parent with no linked student.
        session.saveLogin(session.signUp(2, "Kiran Parent", "91", "9123403501", null, null, null, null, "drawer-new-parent", null).blockingGet())
        val home = landOnHome()
        tapOption(home, "Payments")
        // Tapping Payments with no linked student must put the please_link_student_first text on
        // the home screen itself.
        AppDriver.settle { app.getString(R.string.please_link_student_first) in AppDriver.visibleTexts(home) }
        assertTrue(app.getString(R.string.please_link_student_first) in AppDriver.visibleTexts(home))
    }

    @Test
    fun parentLinksAStudentByMobile_childSwitchListsThem() {
        AppDriver.backend.trustProfileToken("drawer-link-parent", "9123403502")
        val session = app.getDataManager()
        session.saveLogin(session.signUp(2, "Lata Parent", "91", "9123403502", null, null, null, null, "drawer-link-parent", null).blockingGet())
        val home = landOnHome()
        tapOption(home, "Link a student")
        val search = AppDriver.follow(AppDriver.nextStarted(home)!!)
        // The search screen's views have no ids: the content root's first child holds the mobile
        // field at index 0 and the search button at index 1, so this lookup depends on that order.
        val content = search.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val mobile = content.getChildAt(0) as EditText
        mobile.setText("9876500003")
        content.getChildAt(1).performClick()
        // A number with no matching student keeps the screen open with a message; the second
        // number links a student, which finishes the screen.
        assertTrue(AppDriver.settle { "No student has this mobile number" in AppDriver.visibleTexts(search) })
        mobile.setText("9876511130")
        content.getChildAt(1).performClick()
        assertTrue(AppDriver.settle { search.isFinishing })

        // A new home is landed so the spinner reflects the new link; the dialog adapter's items
        // are read through toString, and exactly one entry is expected.
        landOnHome().findViewById<View>(R.id.spinnerChildren)!!.performClick()
        AppDriver.settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        val children = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        assertEquals(listOf("Uday Kumar"), (0 until children.count).map { children.getItem(it).toString() })
    }

    @Test
    fun surveyErrorShowsItsMessage() {
        LoginKit.signInStudent()
        // The flag is set on the shared stub backend after sign-in and reset in finally, so later
        // tests do not get a survey on HomeActivity.
        AppDriver.backend.setOrgFlag("surveyEnabled", 1)
        try {
            val home = AppDriver.launch(HomeActivity::class.java)
            val message = "No survey is open for you right now"
            // With the survey enabled, the home must show the text the server sends back when no
            // survey is open.
            assertTrue(AppDriver.settle { message in AppDriver.visibleTexts(home) })
        } finally {
            AppDriver.backend.setOrgFlag("surveyEnabled", 0)
        }
    }
}
