/*
 * Drives CouponStudentSelection, opened from the tutor drawer or by a COUPON_STUDENTS deeplink
 * whose three params carry a coupon JSON, a code and a mode. Students are found by name among the
 * RecyclerView's attached rows, narrowed through a filter dialog, checked or unchecked, and
 * submitted. The test then reads the coupons kept by the stub backend, with their event logs, and
 * the CouponDetails intent that was started. DETAILS mode is checked as view-only with a sheet per
 * student. The last test covers a refused coupon and a COURSE_EDIT with no code.
 */
package co.valmera.app.fees

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonElement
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
import org.robolectric.shadows.ShadowToast

/** A coupon's eligible students chosen and submitted, a coupon's students edited, viewed; checks. */
@RunWith(RobolectricTestRunner::class)
class CouponStudentsTest {

    private fun Activity.tap(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * Only rows attached to the RecyclerView are read, so students scrolled out of view are not
     * seen.
     */
    private fun rows(screen: Activity): List<View> = screen.findViewById<RecyclerView>(R.id.recyclerView)!!
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
    private fun names(screen: Activity) = rows(screen).map { it.findViewById<TextView>(R.id.tvStudentName)!!.text.toString() }
    /**
     * indexOf gives -1 for an absent name, which makes the list lookup throw and fail the test.
     */
    private fun row(screen: Activity, name: String) = rows(screen)[names(screen).indexOf(name)]
    private fun events(log: JsonElement) = log.asJsonArray.map { it.asJsonObject["event"].asString }
    /**
     * single fails if no stored coupon, or more than one, has that code.
     */
    private fun coupon(code: String) = AppDriver.backend.storedCoupons().single { it["code"].asString == code }

    /** The students screen as its deeplink opens it, its students loaded. */
    private fun open(coupon: String? = null, code: String? = null, mode: String? = null): CouponStudentSelection {
        // Params left null are passed through as null; the tests set only the ones their mode
        // needs.
        val link = DeeplinkModel().apply { screen = "COUPON_STUDENTS"; paramOne = coupon; paramTwo = code; paramThree = mode }
        val screen = AppDriver.follow(DeeplinkNavigator.buildIntent(app, link)!!) as CouponStudentSelection
        AppDriver.settle { names(screen).isNotEmpty() }
        return screen
    }

    @Test
    fun tutorCreatesACouponForABatchsStudents() {
        signIn(TUTOR)
        val home = landOnHome()
        tapOption(home, "Create a coupon")
        val screen = AppDriver.follow(AppDriver.nextStarted(home)!!) as CouponStudentSelection
        // The first two rows are compared, so the order the backend serves students in matters.
        assertTrue(AppDriver.settle { names(screen).take(2) == listOf("Asha Student", "Kiran Student") })
        // The filters load beside the students, and the sheet shows those loaded when it opens: it opens once they are in.
        val filters = CouponStudentSelection::class.java.getDeclaredField("filterList").apply { isAccessible = true }
        assertTrue(AppDriver.settle { (filters.get(screen) as List<*>).isNotEmpty() })

        screen.tap(R.id.btnFilter)
        lateinit var sheet: View
        assertTrue(AppDriver.settle {
            // The lambda returns false while no dialog or filter container exists, and true once
            // the container has children; sheet keeps the container found.
            sheet = ShadowDialog.getLatestDialog()?.findViewById(R.id.llFilters) ?: return@settle false
            (sheet as ViewGroup).childCount > 0
        })
        // Only CheckBox children count as filters; other views in the container are skipped.
        val boxes = (sheet as ViewGroup).let { box -> (0 until box.childCount).map { box.getChildAt(it) } }.filterIsInstance<CheckBox>()
        boxes.single { it.text == "Class 10 Maths Crash Course" }.isChecked = true
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnApply)!!.performClick()
        assertTrue(AppDriver.settle { names(screen) == listOf("Asha Student") })

        // The stored coupon count is taken before submit, so exactly one new coupon can be
        // confirmed.
        val stored = AppDriver.backend.storedCoupons().size
        screen.tap(R.id.btnSubmit)
        val details = AppDriver.nextStarted(screen)!!
        assertEquals(CouponDetails::class.java.name, details.component!!.className)
        assertTrue(details.getBooleanExtra("PARAM_IS_EDITABLE", false))
        assertEquals(app.getString(R.string.coupon_created_successfully), ShadowToast.getTextOfLatestToast())
        val coupon = AppDriver.backend.storedCoupons().also { assertEquals(stored + 1, it.size) }.last()
        // Only the filtered student remains, so studentIds must be [501].
        assertEquals("[501]", coupon["studentIds"].toString())
        // events reads each log entry's event field in stored order, so this checks the sequence
        // as well as the kinds.
        assertEquals(listOf("FILTER", "FILTER", "SUBMIT"), events(coupon["appliedFiltersUsers"]))
        // The details show the coupon the server keeps under the code the drawer's coupon bundle names
        val page = AppDriver.follow(details).window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        // The page is filled line by line, so a newline shows the coupon has loaded.
        AppDriver.settle { page.text.contains("\n") }
        assertEquals("WELCOME20\n20% off\nValid till 2031-12-31\nFor 1 student", page.text.toString())
    }

    @Test
    fun tutorEditsACouponsStudents_viewOnlyListShowsAStudent() {
        signIn(TUTOR)
        val edit = open(code = "SAVE10", mode = "COURSE_EDIT")
        assertEquals(app.getString(R.string.edit_student_list), edit.supportActionBar!!.title)
        // Clicking a preselected student's checkbox unchecks it, which the log records as UNCHECK
        // before SUBMIT.
        row(edit, "Kiran Student").findViewById<View>(R.id.cbStudent)!!.performClick()
        edit.tap(R.id.btnSubmit)
        val details = AppDriver.nextStarted(edit)!!
        assertEquals(listOf(CouponDetails::class.java.name, "SAVE10"), listOf(details.component!!.className, details.getStringExtra("PARAM_COUPON_CODE")))
        val chosen = coupon("SAVE10")["studentIds"].asJsonArray.map { it.asInt }
        // After submit student 501 stays on the coupon and 502 is gone.
        assertTrue(501 in chosen && 502 !in chosen)
        assertEquals(listOf("FILTER", "UNCHECK", "SUBMIT"), events(coupon("SAVE10")["studentsLog"]))

        val view = open(code = "SAVE10", mode = "DETAILS")
        assertEquals(app.getString(R.string.student_list_num, chosen.size + 1 /* every student: the chosen and Kiran */), view.findViewById<TextView>(R.id.tvStudentList)!!.text.toString())
        // In DETAILS mode neither the submit button nor a row checkbox may show; with the OR,
        // either one showing fails the check.
        assertFalse(view.findViewById<View>(R.id.btnSubmit)!!.isShown || row(view, "Asha Student").findViewById<View>(R.id.cbStudent)!!.isShown)
        // Clicking a row opens a BottomSheetDialog with the student's name, courses and batches.
        row(view, "Asha Student").performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals(listOf("Asha Student", "Class 10 Maths Crash Course", "Physics Class 10"),
            listOf(R.id.studentName, R.id.courses, R.id.batches).map { sheet.findViewById<TextView>(it)!!.text.toString() })
    }

    @Test
    fun aRefusedCouponSaysSomethingWentWrong_courseEditWithoutCodeSubmitsNothing() {
        signIn(TUTOR)
        // The coupon JSON names SAVE10, a code the stub backend already holds, so submit toasts
        // something_went_wrong and starts no details screen.
        val taken = open(coupon = """{"code":"SAVE10"}""")
        taken.tap(R.id.btnSubmit)
        assertTrue(AppDriver.settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.something_went_wrong) })
        assertNull(shadowOf(taken).nextStartedActivity)

        val noCode = open(mode = "COURSE_EDIT")
        noCode.tap(R.id.btnSubmit)
        // COURSE_EDIT with no code must start no activity after submit.
        assertNull(AppDriver.nextStarted(noCode, 500))
    }
}
