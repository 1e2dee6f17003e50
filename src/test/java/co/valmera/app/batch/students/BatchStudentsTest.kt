/*
 * Exercises the tutor's student management for a batch: accepting join requests, adding a student,
 * changing a student's contact, and the checks on the add screen. Each screen is opened from the
 * tutor's batch details, or launched directly, and filled in through submit, which sets the three
 * fields and presses the save menu item. Results are checked on the screens and in the test
 * backend. phy10Has reads the backend to tell whether a mobile number's user is in the batch. The
 * join-request test first creates the requesting student through a separate DataManager, all with
 * blocking calls, before the tutor opens the screen.
 */
package co.valmera.app.batch.students

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.batch.BatchKit.TUTOR
import co.valmera.app.batch.BatchKit.openFromDrawer
import co.valmera.app.batch.BatchKit.tapText
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.network.ApiService
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.tutor.batchdetails.students.bau.AddStudentBottomSheetFragment
import data.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Accepting a batch's join requests, adding a student and changing one's contact, and their checks. */
@RunWith(RobolectricTestRunner::class)
class BatchStudentsTest {

    /**
     * True only when a user exists for the number and that user's id is in the batch's studentIds.
     * An unknown number gives false.
     */
    private fun phy10Has(mobile: String) = AppDriver.backend.userFor(mobile)
        ?.let { AppDriver.backend.batchWithCode("phy10")!!["studentIds"].asJsonArray.contains(it["id"]) } == true

    /** The add-student screen the tutor's batch details open. */
    private fun addStudentScreen(): AddContactManuallyActivity {
        val details = openFromDrawer()
        details.findViewById<View>(R.id.tvAddStudent)!!.performClick()
        return AppDriver.follow(AppDriver.nextStarted(details)!!) as AddContactManuallyActivity
    }

    /**
     * The email defaults to empty. Menu option_1 submits the form.
     */
    private fun Activity.submit(name: String, mobile: String, email: String = "") {
        findViewById<EditText>(R.id.etName)!!.setText(name)
        findViewById<EditText>(R.id.etMobile)!!.setText(mobile)
        findViewById<EditText>(R.id.etEmail)!!.setText(email)
        shadowOf(this).clickMenuItem(R.id.option_1)
    }

    @Test
    fun tutorAcceptsAllJoinRequests() {
        // The backend is told to accept this profile token for the number, so the sign-up below
        // goes through.
        AppDriver.backend.trustProfileToken("join-new", "9123400701")
        // A separate client against the same backend acts as the new student. Its calls block
        // until done.
        val student = DataManager(app, ApiService.create(AppDriver.backend.baseUrl()))
        student.saveLogin(student.signUp(1, "Ravi Newcomer", "91", "9123400701", null, null, null, null, "join-new", null).blockingGet())
        // Sends the student's request to join the batch, which the tutor then sees.
        student.verifyBatchCode("phy10").blockingGet()

        val details = openFromDrawer()
        details.findViewById<View>(R.id.tvJoinRequests)!!.performClick()
        val requests = AppDriver.follow(AppDriver.nextStarted(details)!!) as RequestedStudentsActivity
        val title = requests.findViewById<TextView>(R.id.tvJoinRequests)!!
        // The title shows the request count, 1 here.
        assertTrue(AppDriver.settle { title.text == app.getString(R.string.join_requests_count, 1) })
        assertTrue("Ravi Newcomer" in AppDriver.visibleTexts(requests))

        requests.findViewById<View>(R.id.tvAcceptAll)!!.performClick()
        tapText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.accept_all))
        // Accepting everything moves the student into the batch and leaves no join requests
        // stored.
        assertTrue(AppDriver.settle { phy10Has("9123400701") && AppDriver.backend.batchWithCode("phy10")!!["joinRequests"].asJsonArray.isEmpty })
        // With no requests left, the title drops its count and the accept-all control is hidden.
        assertTrue(AppDriver.settle { title.text == app.getString(R.string.join_requests) })
        assertFalse(requests.findViewById<View>(R.id.tvAcceptAll)!!.isShown)
    }

    @Test
    fun tutorAddsAStudent() {
        val add = addStudentScreen()
        add.submit("Meena Learner", "9123400801")
        assertTrue(AppDriver.settle { add.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertEquals(listOf("Meena Learner"),
            shadowOf(add).resultIntent.getParcelableArrayListExtra<StudentBaseModel>("param_added_students")!!.map { it.name })
        assertTrue(phy10Has("9123400801"))
    }

    @Test
    fun tutorChangesAStudentsContact() {
        DrawerKit.signIn(TUTOR)
        // The student is added through the app's own data manager before the edit, and the backend
        // is then asked for that student's id.
        app.getDataManager().addStudents("phy10", listOf(ContactModel().apply { name = "Old Name"; mobile = "9123400802" }), "91").blockingGet()
        val studentId = AppDriver.backend.userFor("9123400802")!!["studentId"].asInt
        // The add screen is launched directly with the batch code, an add type and the student's
        // id.
        val edit = AppDriver.launch(AddContactManuallyActivity::class.java, Intent(app, AddContactManuallyActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "phy10").putExtra("param_add_type", 5).putExtra("param_student_id", studentId))
        edit.submit("New Name", "9123400803")
        assertTrue(AppDriver.settle { edit.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // The backend now has a user under the new number with the new name.
        assertEquals("New Name", AppDriver.backend.userFor("9123400803")!!["name"].asString)
    }

    @Test
    fun contactChecks_serverRowErrorsOpenTheErrorSheetAndList() {
        // Sets the org's saveUserInfoType for this test. It is reset to 0 in finally.
        AppDriver.backend.setOrgFlag("saveUserInfoType", 2)
        try {
            val add = addStudentScreen()
            // Each bad input is stopped before any request is sent, showing its own toast.
            fun check(message: Int, name: String, mobile: String, email: String) {
                add.submit(name, mobile, email)
                assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
            }
            check(R.string.name_cannot_empty, "", "9123400804", "alan@valmera.test")
            // A two-letter name is below the three-character minimum.
            check(R.string.name_should_be_at_least_3_char, "Al", "9123400804", "alan@valmera.test")
            check(R.string.enter_valid_mobile_numer, "Alan", "12345", "alan@valmera.test")
            check(R.string.enter_valid_email_id, "Alan", "9123400804", "alan-at-valmera")

            // The input passes the local checks, but the server refuses the row. Its reason
            // appears in the error sheet, and the screen stays open.
            add.submit("Alan", "9876500002", "alan@valmera.test")
            assertTrue(AppDriver.settle { add.supportFragmentManager.findFragmentByTag(AddStudentBottomSheetFragment::class.java.name) != null })
            val sheet = add.supportFragmentManager.findFragmentByTag(AddStudentBottomSheetFragment::class.java.name)!!.view!!
            assertTrue(sheet.findViewById<TextView>(R.id.tvErrorRows)!!.text.contains("belongs to a user who is not a student"))
            assertFalse(add.isFinishing)

            // "View all" lists the rows not added, each with its reason, under the server's header.
            sheet.findViewById<View>(R.id.tvViewErrors)!!.performClick()
            // Collects the visible texts of the error list screen that the tap starts.
            val list = AppDriver.visibleTexts(AppDriver.follow(AppDriver.nextStarted(add)!!))
            assertTrue("1 of 1 students could not be added" in list)
            assertTrue(list.any { it.startsWith("Alan, 9876500002: ") && it.endsWith("belongs to a user who is not a student") })
        } finally {
            AppDriver.backend.setOrgFlag("saveUserInfoType", 0)
        }
    }
}
