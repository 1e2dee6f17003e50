package co.valmera.app.tests

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.DialogFragment
import butterknife.internal.DebouncingOnClickListener
import co.valmera.app.AppDriver
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.tests.TestsKit.textView

/** Shared steps of the test results and test editing tests: a test opened from its batch's list, pickers answered. */
internal object TestResultsKit {

    /**
     * ButterKnife ignores clicks until the main looper runs the re-enable it posts after a click; Robolectric drops that
     * post when a test ends, so a test that ended right after such a click would leave the next test's clicks ignored.
     */
    fun freshClicks() {
        DebouncingOnClickListener::class.java.getDeclaredField("enabled").apply { isAccessible = true }.setBoolean(null, true)
    }

    /** The results of the test [name] of the tutor's batch phy10, opened from the drawer's list of its tests. */
    fun openResults(name: String): TestPerformanceActivity {
        freshClicks()
        val list = TestsKit.openTutorOption("Physics Class 10: tests")
        AppDriver.settle { textView(list, name) != null }
        textView(list, name)!!.performClick()
        val results = AppDriver.follow(AppDriver.nextStarted(list)!!) as TestPerformanceActivity
        AppDriver.settle { results.supportFragmentManager.findFragmentById(co.valmera.app.R.id.frame_layout)?.view != null }
        return results
    }

    /** The fragment shown in the screen's frame, once it has its view. */
    inline fun <reified T : Fragment> shown(activity: FragmentActivity): T {
        AppDriver.settle { (activity.supportFragmentManager.findFragmentById(co.valmera.app.R.id.frame_layout) as? T)?.view != null }
        return activity.supportFragmentManager.findFragmentById(co.valmera.app.R.id.frame_layout) as T
    }

    /** Answers the date picker [fragment] opened (month 1-based) with OK. */
    fun pickDate(fragment: Fragment, year: Int, month: Int, day: Int) {
        val dialog = picker(fragment, DatePickerDialogFragment.TAG) as DatePickerDialog
        dialog.updateDate(year, month - 1, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(100)
    }

    /** Answers the time picker [fragment] opened with OK. */
    fun pickTime(fragment: Fragment, hour: Int, minute: Int) {
        val dialog = picker(fragment, TimePickerDialogFragment.TAG) as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(100)
    }

    private fun picker(fragment: Fragment, tag: String): android.app.Dialog {
        var dialog: android.app.Dialog? = null
        AppDriver.settle { dialog = (fragment.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog; dialog?.isShowing == true }
        return dialog!!
    }
}
