/*
 * Exercises three screens through Robolectric: adding a weekly class to a batch, creating and then
 * editing an event, and picking items from a searchable list. The first two tests press done once
 * for each missing field, in the order the screen checks them, and read the message or toast it
 * shows before filling that field. Pickers run through pick, which runs the started intent as an
 * activity, lets the test act on it and hands its result back to the opener. Date and time dialogs
 * are found on the screen's own fragment manager by tag. Each test ends by checking RESULT_OK and
 * what the backend stored.
 */
package co.valmera.app.timetable

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit.TUTOR
import co.valmera.app.drawer.DrawerKit.landOnHome
import co.valmera.app.drawer.DrawerKit.signIn
import co.valmera.app.drawer.DrawerKit.tapOption
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.common.utils.multipleselection.MultipleSelectionActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** A weekly class added to a batch, an event created and edited, items picked with a search; checks. */
@RunWith(RobolectricTestRunner::class)
class TimetableTest {

    /**
     * tap and text throw if the id is not in the current layout, so a moved view fails at the step
     * that needs it.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Only the latest toast is read, so each check must come straight after the action that showed
     * it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Starts the picker [from] opened, lets [pick] act on it, and hands its result back to [from]. */
    private fun pick(from: Activity, pick: (Activity) -> Unit) {
        // The one intent is both run as the picker and passed to receiveResult below, where
        // Robolectric matches it to find the opener's request code.
        val intent = AppDriver.nextStarted(from)!!
        val picker = AppDriver.follow(intent)
        pick(picker)
        // The code and data are whatever the picker set before pick returned; an Activity that set
        // none reports RESULT_CANCELED with no data.
        shadowOf(from).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** Sets the date (and then the time) of the shown pickers and confirms them. */
    private fun pickDateTime(screen: FragmentActivity, date: Calendar, hour: Int, minute: Int) {
        // The time field opens the date dialog first and its OK opens the time dialog. Each dialog
        // is looked up by tag only after settle lets its fragment transaction run.
        screen.tap(R.id.tv_select_time)
        AppDriver.settle()
        val dates = screen.supportFragmentManager.findFragmentByTag(DatePickerDialogFragment.TAG) as DialogFragment
        (dates.dialog as DatePickerDialog).apply {
            // Unlike TestResultsKit.pickDate, the month here comes straight from Calendar, so it
            // is already 0-based.
            updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        AppDriver.settle()
        val times = screen.supportFragmentManager.findFragmentByTag(TimePickerDialogFragment.TAG) as DialogFragment
        (times.dialog as TimePickerDialog).apply {
            updateTime(hour, minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        AppDriver.settle()
    }

    @Test
    fun tutorAddsAWeeklyClassToABatch() {
        signIn(TUTOR)
        val home = landOnHome()
        tapOption(home, "Physics Class 10: Add a class")
        val screen = AppDriver.follow(AppDriver.nextStarted(home)!!) as CreateClassActivity
        // The faculty loads after the screen opens; waiting until the placeholder is replaced
        // keeps the done checks below from running before it arrives.
        assertTrue(AppDriver.settle { screen.text(R.id.tv_faculty) != app.getString(R.string.select_faculty) })

        screen.tap(R.id.btn_done)
        // A missing day is reported as text in the layout rather than a toast, so it is read from
        // the visible texts.
        assertTrue(AppDriver.visibleTexts(screen).contains(app.getString(R.string.select_atleast_one_day_for_class)))
        screen.tap(R.id.monday_tv)
        // The day's row gives the class its times.
        val day = screen.findViewById<RecyclerView>(R.id.rv_day)!!
        // Choosing Monday adds exactly one row to the day list, and that row holds the per-day
        // start time.
        assertTrue(AppDriver.settle { day.childCount == 1 })
        day.getChildAt(0).findViewById<View>(R.id.tv_day_start_time)!!.performClick()
        AppDriver.settle()
        ((screen.supportFragmentManager.findFragmentByTag(TimePickerDialogFragment.TAG) as DialogFragment).dialog as TimePickerDialog).apply {
            updateTime(7, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The row shows the picked time with seconds, for example 7 and 30 become 07:30:00, the
        // same text the backend later stores.
        assertTrue(AppDriver.settle { (day.getChildAt(0).findViewById<TextView>(R.id.tv_day_start_time)!!).text == "07:30:00" })
        screen.tap(R.id.btn_done)
        // A day with a time is not enough; the subject is checked next.
        assertEquals(app.getString(R.string.select_subject), toast())

        // The subject picker left with system back (no data) changes nothing
        screen.tap(R.id.ll_subject)
        val picker = AppDriver.nextStarted(screen)!!
        // A cancelled result with no data must leave the subject placeholder as it was.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.select_subject), screen.text(R.id.tv_subject))

        screen.tap(R.id.ll_subject)
        // performItemClick on position 0 selects the list's first option, which sets the result
        // pick hands back.
        pick(screen) { (it as SelectActivity).findViewById<ListView>(R.id.lv_options)!!.apply { performItemClick(getChildAt(0), 0, 0) } }
        assertEquals("Mechanics", screen.text(R.id.tv_subject))
        screen.tap(R.id.btn_done)
        assertTrue(AppDriver.settle { screen.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Exactly one timetable entry is stored for phy10: day 1 for the Monday chosen, subject 1
        // for Mechanics, and faculty 301 from the loaded faculty.
        val stored = AppDriver.backend.timetableOf("phy10").single().asJsonObject
        assertEquals(1, stored["day"].asInt)
        assertEquals("07:30:00", stored["dayStartTime"].asString)
        assertEquals(1, stored["subjectId"].asInt)
        assertEquals(301, stored["facultyId"].asInt)
    }

    @Test
    fun tutorCreatesAnEventAndEditsIt() {
        signIn(TUTOR)
        val home = landOnHome()
        tapOption(home, "Create an event")
        val screen = AppDriver.follow(AppDriver.nextStarted(home)!!) as CreateEventActivity

        screen.tap(R.id.btn_done)
        assertEquals(app.getString(R.string.name_cannot_be_empty), toast())
        screen.findViewById<EditText>(R.id.et_event_name)!!.setText("Parents meeting")
        screen.tap(R.id.btn_done)
        assertEquals(app.getString(R.string.select_batch_exclamation), toast())
        screen.tap(R.id.tv_select_batch)
        // The batch picker returns only after its first row is checked and its own done button is
        // tapped.
        pick(screen) { (it as SelectMultiItemActivity).findViewById<ListView>(R.id.lv_items)!!.apply { setItemChecked(0, true) }
            it.tap(R.id.btn_done) }
        assertEquals("Physics Class 10", screen.text(R.id.tv_select_batch))
        screen.tap(R.id.btn_done)
        assertEquals(app.getString(R.string.select_event_time), toast())

        // Today at 00:00 is never later than the current time, so the screen rejects it with a
        // toast; the next call picks again.
        pickDateTime(screen, Calendar.getInstance(), 0, 0)
        assertEquals(app.getString(R.string.event_time_after_current_time), toast())
        // Two days ahead at 10:30 is accepted.
        pickDateTime(screen, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }, 10, 30)
        screen.tap(R.id.btn_done)
        assertTrue(AppDriver.settle { screen.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val event = AppDriver.backend.events().last()
        assertEquals("Parents meeting", event["name"].asString)
        // The chosen batch is sent as a JSON array holding only its id, 11.
        assertEquals("[11]", event["batchIds"].toString())
        // The date part depends on the day the test runs, so only the picked 10:30 and any seconds
        // are matched.
        assertTrue(event["date"].asString.matches(Regex(".* 10:30:\\d\\d")))

        // Edit mode comes only from extras: the shown date 15 Jan 2031 and time 10:30 AM are sent
        // as 2031-01-15 10:30:00, and the event id comes from the stored event.
        val edit = AppDriver.launch(CreateEventActivity::class.java, Intent(app, CreateEventActivity::class.java)
            .putExtra("PARAM_IS_UPDATING", true).putExtra("PARAM_BATCH_NAME", "Physics Class 10")
            .putExtra("PARAM_EVENT_NAME", "Parents meeting").putExtra("PARAM_EVENT_DATE", "15 Jan 2031")
            .putExtra("PARAM_EVENT_TIME", "10:30 AM").putExtra("PARAM_EVENT_ID", event["id"].asInt))
        edit.findViewById<EditText>(R.id.et_event_name)!!.setText("Parents and teachers meeting")
        edit.tap(R.id.btn_done)
        assertTrue(AppDriver.settle { edit.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // single with a matching id fails if the edit added an event instead of changing the one
        // created.
        val edited = AppDriver.backend.events().single { it["id"] == event["id"] }
        assertEquals("Parents and teachers meeting", edited["name"].asString)
        assertEquals("2031-01-15 10:30:00", edited["date"].asString)

        // The updating flag with none of the other extras makes the screen show error_editing.
        AppDriver.launch(CreateEventActivity::class.java, Intent(app, CreateEventActivity::class.java).putExtra("PARAM_IS_UPDATING", true))
        assertEquals(app.getString(R.string.error_editing), toast())
    }

    /**
     * The list shows each item by toString, and the test compares the picked items by that same
     * text.
     */
    private class Item(private val name: String) : Selectable {
        override fun describeContents() = 0
        override fun writeToParcel(out: Parcel, flags: Int) = out.writeString(name)
        override fun toString() = name
    }

    @Test
    fun itemsArePickedAfterASearch() {
        val items = arrayListOf<Selectable>(Item("Physics Class 10"), Item("Chemistry Class 10"), Item("Biology Class 9"))
        val screen = AppDriver.launch(MultipleSelectionActivity::class.java, Intent(app, MultipleSelectionActivity::class.java)
            .putParcelableArrayListExtra("extra_selectable_items", items))
        val rows = screen.findViewById<RecyclerView>(R.id.rv_items)!!
        // The done button stays hidden until some row is checked.
        assertFalse(screen.findViewById<View>(R.id.btn_done)!!.isShown)

        screen.findViewById<EditText>(R.id.et_search)!!.setText("chem")
        // Searching chem in lower case leaves only Chemistry Class 10, so matching ignores case;
        // settle waits for the filtered list to be laid out.
        assertTrue(AppDriver.settle { rows.childCount == 1 })
        (rows.getChildAt(0) as CheckedTextView).performClick()
        assertTrue(screen.findViewById<View>(R.id.btn_done)!!.isShown)
        screen.tap(R.id.btn_done)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Only the row checked after the search comes back under extra_selected_items.
        val picked = shadowOf(screen).resultIntent.getParcelableArrayListExtra<Selectable>("extra_selected_items")!!
        assertEquals(listOf("Chemistry Class 10"), picked.map { it.toString() })
    }
}
