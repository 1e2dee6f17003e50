/*
 * Lets a tutor add a class to a batch, either as regular weekly days with per-day timings or, when
 * the presenter enables it, as a one-time class with a name, date, start time and end time.
 * onCreate reads the batch extras, gives the batch identity to the presenter, then builds the day
 * list and wires the listeners. The presenter holds the subject and faculty lists and selections,
 * the one-time start and end times, and the create call, and it reports success through
 * onClassCreated. The day chips and DayAdapter share one set of selected days, which toggleDay
 * rebuilds on every tap. Subject and faculty are picked in SelectActivity and written back into
 * the presenter in onActivityResult, and Done validates the input before sending either the day
 * list or a single Timing to createClass.
 */
package co.valmera.app.ui.tutor.createclass

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CommonUtils
import utils.ViewUtils
import databinding.CreateClassBinding
import java.util.Calendar
import javax.inject.Inject
import helpers.ActivityUtils
import helpers.DateUtils2
import analytics.Analytics
import xd.CreateClassPresenter
import xd.CreateClassView
import xd.DayAdapter
import androidx.core.content.ContextCompat

/**
 * Serves as the CreateClassView the presenter calls back, and as the DayAdapter listener for taps
 * on days and on timing rows.
 */
class CreateClassActivity : BaseActivity(), CreateClassView, DayAdapter.Listener {

    /**
     * Filled by injectDependencies, which onCreate calls before anything reads the presenter.
     */
    @Inject
    lateinit var presenter: CreateClassPresenter<CreateClassView>

    lateinit var binding: CreateClassBinding

    /**
     * -1 marks a missing batch: onCreate closes the screen in that case, and trackEvent leaves
     * batch_id out while it is -1.
     */
    var batchId = -1
    private var batchCode: String? = null
    /**
     * Assigned only when the batch id is valid. Both analytics paths read it, and they can only
     * run after a valid start.
     */
    lateinit var batchName: String
    private var courseId = -1
    /**
     * Read with !!, so callers must always supply PARAM_BATCH_OWNER_NAME or onCreate throws.
     */
    var batchOwnerName = ""
    var batchOwnerUid = -1
    /**
     * Stays null until setupDayList runs, which is why every use goes through ?. calls.
     */
    private var dayAdapter: DayAdapter? = null
    /**
     * Expected as yyyy-MM-dd, because showOneTimeClassViews converts it from that pattern.
     */
    private var selectedDate: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CreateClassBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        injectDependencies()
        // With no batch id the screen shows an error and finishes, and none of the other setup
        // below runs.
        if (intent == null || intent.getIntExtra("PARAM_BATCH_ID", -1) == -1) {
            showMessage(getString(R.string.error_in_displaying_batch))
            finish()
        } else {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            batchName = intent.getStringExtra("PARAM_BATCH_NAME") ?: ""
            batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME")!!
            batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
            selectedDate = intent.getStringExtra("PARAM_DATE_SELECTED")

            // The batch id is set before initBatchDetails runs, so the batch details are loaded
            // against the right batch.
            presenter.setBatchId(batchId)
            presenter.initBatchDetails(batchCode, batchOwnerUid, batchOwnerName)

            // Comes after the presenter calls because setupDayList asks the presenter whether
            // one-time classes are enabled.
            setupDayList()
        }
    }


    private fun setupDayList() {
        // Starts empty. Days only appear through toggleDay, from chip taps, adapter callbacks or
        // the preselected day in the intent.
        dayAdapter = DayAdapter(ArrayList(), this)
        binding.rvDay.adapter = dayAdapter
        // Listeners are set before the visibility update, so the rbRegularClass check made there
        // fires the radio listener and lays out the regular-class views.
        setupClickListeners()
        updateDayViewsVisibility()
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Shows the one-time fields and the class-type radio only when the presenter allows one-time
     * classes. When they are allowed, regular is checked by default, and its listener then hides
     * the one-time fields again, leaving the regular layout with the type choice above it.
     */
    private fun updateDayViewsVisibility() {
        binding.llClassName.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.llDate.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.llStartTime.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.llEndTime.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.tvClassNameLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.tvStartTimeLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.tvDateLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.tvEndTimeLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.tvClassTypeLabel.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())
        binding.rgRegularOrOneTimeClass.visibility = ViewUtils.toVisibility(presenter.isOneTimeClassEnabled())

        if (presenter.isOneTimeClassEnabled()) binding.rbRegularClass.isChecked = true
    }

    private fun setupClickListeners() {
        // The two radio choices swap which set of fields is visible. Nothing entered in the hidden
        // set is cleared.
        binding.rgRegularOrOneTimeClass.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rb_one_time_class) {
                showOneTimeClassViews()
            } else if (checkedId == R.id.rb_regular_class) {
                showRegularClassViews()
            }
        }

        // Chip indices run from 0 for Sunday to 6 for Saturday, and they must match the day
        // numbers toggleDay maps back to chips.
        binding.sundayTv.setOnClickListener { toggleDay(0, getString(R.string.sunday)) }
        binding.mondayTv.setOnClickListener { toggleDay(1, getString(R.string.monday)) }
        binding.tuesdayTv.setOnClickListener { toggleDay(2, getString(R.string.tuesday)) }
        binding.wednesdayTv.setOnClickListener { toggleDay(3, getString(R.string.wednesday)) }
        binding.thursdayTv.setOnClickListener { toggleDay(4, getString(R.string.thursday)) }
        binding.fridayTv.setOnClickListener { toggleDay(5, getString(R.string.friday)) }
        binding.saturdayTv.setOnClickListener { toggleDay(6, getString(R.string.saturday)) }

        // Hands SelectActivity the current subject list and selection. Subject and faculty share
        // request code 1234, and onActivityResult tells them apart by the option type that comes
        // back.
        binding.llSubject.setOnClickListener {
            val intent = Intent(this, SelectActivity::class.java)
            intent.putParcelableArrayListExtra("param_selectable_list", presenter.getSubjectList())
            intent.putExtra("param_selected_item", presenter.getSelectedSubject())
            intent.putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Subject)
            intent.putExtra("param_add_option_id", batchId)
            intent.putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
            intent.putExtra("PARAM_COURSE_KEY", courseId)
            startActivityForResult(intent, 1234)
        }

        binding.llFaculty.setOnClickListener {
            val intent = Intent(this, SelectActivity::class.java)
            intent.putParcelableArrayListExtra("param_selectable_list", presenter.getFacultyList())
            intent.putExtra("param_selected_item", presenter.getSelectedFaculty())
            intent.putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Faculty)
            // Unlike the subject picker, the faculty picker gets batchCode rather than batchId as
            // its option id.
            intent.putExtra("param_add_option_id", batchCode)
            startActivityForResult(intent, 1234)
        }

        binding.llDate.setOnClickListener {
            // The picker opens on today, and the minimum date is the current moment, so past days
            // can't be picked.
            val calendar = Calendar.getInstance()
            val datePickerFragment = DatePickerDialogFragment()
            datePickerFragment.setDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE)
            )
            datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
            datePickerFragment.setDateSetListener { year, month, date ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, date)
                // The date lives only in this text view. onDoneClicked and validateInput read it
                // back, parsing it with the same DATE_FORMAT pattern.
                binding.tvSelectDate.text = DateUtils2.formatDate(calendar.time, DateUtils2.DATE_FORMAT)
            }

            datePickerFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
        }

        binding.llStartTime.setOnClickListener {
            // Both time pickers share showTimePicker, and the flag decides whether the result goes
            // to the presenter's start time or its end time.
            showTimePicker(binding.tvStartTime, true)
        }

        binding.llEndTime.setOnClickListener {
            showTimePicker(binding.tvSelectEndTime, false)
        }

        binding.btnDone.setOnClickListener {
            trackEvent("batch_timetable_add_class_done")
            onDoneClicked()
        }

        // A day passed in by the caller is toggled on after the listeners exist, so its chip is
        // tinted and the adapter gets the day. It needs both extras, a day other than -1 and a
        // non-empty name.
        if (intent.hasExtra("PARAM_DAY_SELECTED") && intent.hasExtra("PARAM_DAY_SELECTED_STR")) {
            val day = intent.getIntExtra("PARAM_DAY_SELECTED", -1)
            val dayString = intent.getStringExtra("PARAM_DAY_SELECTED_STR") ?: ""
            if (day != -1 && !TextUtils.isEmpty(dayString)) {
                toggleDay(day, dayString)
            }
        }
    }

    /**
     * Builds a map keyed by dayNumber from the adapter's current days, adds or removes the tapped
     * day, and pushes the map's values back. Existing DayV2 objects are reused, so their timings
     * survive. Example: with Monday(1) held, tapping 3 adds DayV2("Wednesday", 3, true) and the
     * adapter gets days 1 and 3. Tapping 1 again leaves only 3. The order sent follows HashMap
     * iteration, not the order of taps.
     */
    private fun toggleDay(calendarDay: Int, dayString: String) {
        val dayMap = HashMap<Int, DayV2>()
        var dayView: TextView? = null

        val days = dayAdapter?.getDays()

        // A number outside 0..6 leaves dayView null. Nothing is then added or removed, and the
        // adapter gets back the same days.
        when (calendarDay) {
            1 -> dayView = binding.mondayTv
            2 -> dayView = binding.tuesdayTv
            3 -> dayView = binding.wednesdayTv
            4 -> dayView = binding.thursdayTv
            5 -> dayView = binding.fridayTv
            6 -> dayView = binding.saturdayTv
            0 -> dayView = binding.sundayTv
        }

        days?.forEach {
            dayMap[it.dayNumber] = it
        }


        dayView?.run {
            ActivityUtils.getDrawableCompat(R.drawable.shape_circle_filled_white, this@CreateClassActivity)
            // A day already present is removed and its chip goes back to dark text on white.
            // Otherwise it is added as selected with white text on the blue circle.
            if (dayMap.containsKey(calendarDay)) {
                dayMap.remove(calendarDay)
                setTextColor(ContextCompat.getColor(this@CreateClassActivity, R.color.color_DE000000))
                setBackgroundDrawable(ActivityUtils.getDrawableCompat(R.drawable.shape_circle_filled_white, this@CreateClassActivity))
            } else {
                dayMap[calendarDay] = DayV2(dayString, calendarDay, true)
                setTextColor(ContextCompat.getColor(this@CreateClassActivity, R.color.white))
                setBackgroundDrawable(ActivityUtils.getDrawableCompat(R.drawable.shape_circle_filled_white_blue, this@CreateClassActivity))
            }
        }

        dayAdapter?.updateDays(dayMap.values)
    }

    /**
     * The picker starts at the current time. The chosen time is built as HH:mm:00, for example
     * 14:05 becomes "14:05:00", then converted to 12-hour text. That text must stay parseable by
     * the hh:mm aa pattern onDoneClicked uses.
     */
    private fun showTimePicker(textView: TextView, isStartTime: Boolean) {
        val calendar = Calendar.getInstance()
        val timePickerFragment = TimePickerDialogFragment()
        timePickerFragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
        timePickerFragment.setTimeSetListener { hourOfDay, minute ->
            val time: String = CommonUtils.convertTo12HourFormat(
                    CommonUtils.formatTwoDigits(hourOfDay.toString()) + ":" + CommonUtils.formatTwoDigits(minute.toString()) + ":" + "00"
            )
            // The presenter keeps its own copy of each time, and validateInput relies on it
            // through isEndTimeAfterStartTime.
            if (isStartTime) presenter.setStartTime(time) else presenter.setEndTime(time)
            textView.text = time
        }
        timePickerFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    private fun showOneTimeClassViews() {
        binding.tvDaysLabel.visibility = View.GONE
        binding.llSubject.visibility = View.GONE
        binding.tvSubjectLabel.visibility = View.GONE
        binding.llDays.visibility = View.GONE
        binding.rvDay.visibility = View.GONE
        binding.tvClassNameLabel.visibility = View.VISIBLE
        binding.llClassName.visibility = View.VISIBLE
        binding.tvDateLabel.visibility = View.VISIBLE
        binding.tvStartTimeLabel.visibility = View.VISIBLE
        binding.llDate.visibility = View.VISIBLE
        binding.llStartTime.visibility = View.VISIBLE
        binding.tvEndTimeLabel.visibility = View.VISIBLE
        binding.llEndTime.visibility = View.VISIBLE
        // Fills the date field from the caller's yyyy-MM-dd date in display format, overwriting
        // any date picked earlier.
        binding.tvSelectDate.text = DateUtils2.convertDateFormat(selectedDate, "yyyy-MM-dd", DateUtils2.DATE_FORMAT)
    }

    private fun showRegularClassViews() {
        binding.tvDaysLabel.visibility = View.VISIBLE
        binding.llSubject.visibility = View.VISIBLE
        binding.tvSubjectLabel.visibility = View.VISIBLE
        binding.llDays.visibility = View.VISIBLE
        binding.rvDay.visibility = View.VISIBLE
        binding.tvClassNameLabel.visibility = View.GONE
        binding.llClassName.visibility = View.GONE
        binding.tvDateLabel.visibility = View.GONE
        binding.tvStartTimeLabel.visibility = View.GONE
        binding.llDate.visibility = View.GONE
        binding.llStartTime.visibility = View.GONE
        binding.tvEndTimeLabel.visibility = View.GONE
        binding.llEndTime.visibility = View.GONE
    }

    /**
     * The one-time branch runs only when the feature is on and regular is not checked. Otherwise
     * the adapter's days are sent with a null timing, and nothing is sent if the adapter or its
     * day list is null.
     */
    private fun onDoneClicked() {
        if (validateInput()) {
            if (presenter.isOneTimeClassEnabled() && !binding.rbRegularClass.isChecked) {
                // Converts the 12-hour display text to 24-hour, for example "02:30 PM" becomes
                // "14:30".
                val startTime = DateUtils2.convertDateFormat(binding.tvStartTime.text.toString(), "hh:mm aa", "HH:mm")
                val endTime = DateUtils2.convertDateFormat(binding.tvSelectEndTime.text.toString(), "hh:mm aa", "HH:mm")
                val timing = Timing(0, startTime, endTime)
                // The date goes back from display format to yyyy-MM-dd, and the weekday is derived
                // from the same text, so the two always agree.
                timing.date = DateUtils2.convertDateFormat(binding.tvSelectDate.text.toString(), DateUtils2.DATE_FORMAT, "yyyy-MM-dd")
                timing.className = binding.tvClassName.text.toString()
                timing.isOneTimeClass = AppConstants.TriState.YES.value
                timing.day = DateUtils2.getDayOfWeek(binding.tvSelectDate.text.toString(), DateUtils2.DATE_FORMAT)
                presenter.createClass(null, batchId, timing)
            } else {
                dayAdapter?.let {
                    val days = it.getDays()
                    if (days != null) {
                        presenter.createClass(days, batchId, null)
                    }
                }
            }
        }
    }

    /**
     * Returns at the first failing rule after showing its message. In the one-time path the order
     * is faculty, class name, date, both times, then the presenter's end-after-start check. In the
     * regular path it is at least one day, valid timings, then subject and faculty. A NameId with
     * id -1 or lower counts as not chosen.
     */
    private fun validateInput(): Boolean {
        if (presenter.isOneTimeClassEnabled() && !binding.rbRegularClass.isChecked) {
            if (!binding.rbOneTimeClass.isChecked) {
                return true
            }
            if (presenter.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
                if (binding.tvClassName.text.isEmpty()) {
                    showMessage(getString(R.string.select_class_name))
                    return false
                }
                if (binding.tvSelectDate.text.isEmpty()) {
                    showMessage(getString(R.string.select_date))
                    return false
                }
                if (binding.tvStartTime.text.isEmpty() || binding.tvSelectEndTime.text.isEmpty()) {
                    showMessage(getString(R.string.select_start_end_time))
                    return false
                }
                if (!presenter.isEndTimeAfterStartTime()) {
                    showMessage(getString(R.string.end_time_should_be_after_start_time))
                    return false
                }
                return true
            }
            showToast(R.string.select_faculty)
            return false
        }
        val days = dayAdapter?.getDays() ?: ArrayList()
        if (days.size < 1) {
            showMessage(getString(R.string.select_atleast_one_day_for_class))
            return false
        }
        if (!areDayTimingsValid(days)) {
            showMessage(getString(R.string.batch_time_invalid))
            return false
        }
        // Subject chosen but no faculty gives the faculty prompt. Faculty without subject gives
        // the subject prompt. With neither, one combined message is shown.
        if (presenter.getSelectedSubject() != null && presenter.getSelectedSubject()!!.id > -1) {
            if (presenter.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
                return true
            }
            showToast(R.string.select_faculty)
            return false
        }
        if (presenter.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
            showToast(R.string.select_subject)
            return false
        }
        showMessage(getString(R.string.please_select_subject_faculty))
        return false
    }

    /**
     * For each selected day, every timing's end must be strictly after its start. Unselected days
     * are skipped. Example: 09:00:00 to 09:00:00 fails on equality, and 10:00:00 to 09:30:00 fails
     * because the end is before the start. An empty list returns false.
     */
    private fun areDayTimingsValid(days: ArrayList<DayV2>): Boolean {
        if (days.isNotEmpty()) {
            for (day in days) {
                for (timing in day.timingList) {
                    if (day.isSelected &&
                            (timing.dayStartTime == timing.dayEndTime ||
                                    (CommonUtils.stringToCalendar(timing.dayEndTime).before(CommonUtils.stringToCalendar(timing.dayStartTime))))) {
                        return false
                    }
                }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Called back after creation. Analytics sits inside try so a logging failure can't stop the
     * result. The caller gets RESULT_OK with the adapter's current days under PARAM_DAYS, even for
     * a one-time class.
     */
    override fun onClassCreated() {
        try {
            val bundle = HashMap<String, Any>()
            bundle["batch_id"] = batchId
            bundle["batch_name"] = batchName
            bundle["tutor_id"] = presenter.getDataManager().getTutorId()
            Analytics.logEvent("batch_details_timing_saved", bundle, this@CreateClassActivity)
        } catch (ex: Exception) {
            ActivityUtils.logException(ex)
        }
        Toast.makeText(this, getString(R.string.class_created_successfully), Toast.LENGTH_SHORT).show()
        val intent = Intent()
        intent.putExtra("PARAM_DAYS", dayAdapter?.getDays())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onListEmpty() {
    }

    override fun onDataCleared() {
    }

    /**
     * The presenter is detached before super.onDestroy, so it stops calling back into this view.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Up navigation finishes without calling setResult, so the caller sees the activity default,
     * RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows the presenter's chosen subject and switches the text to the dark color used for chosen
     * values.
     */
    override fun onSubjectUpdated() {
        if (presenter.getSelectedSubject() != null) {
            binding.tvSubject.text = presenter.getSelectedSubject()?.name
            binding.tvSubject.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    override fun onFacultyUpdated() {
        if (presenter.getSelectedFaculty() != null) {
            binding.tvFaculty.text = presenter.getSelectedFaculty()?.name
            binding.tvFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    /**
     * Returns early when there is no data or no option type. On OK, both the list and the chosen
     * item are stored and shown. On cancel, only the returned list is stored, so changes made to
     * the list in the picker are kept while the previous selection stays.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1234) {
            val optionType = data?.getSerializableExtra("param_add_option_type") as? AppConstants.ADD_OPTION_TYPE ?: return
            when {
                resultCode == Activity.RESULT_OK -> {
                    if (optionType == AppConstants.ADD_OPTION_TYPE.Subject) {
                        presenter.setSubjectList(data.getParcelableArrayListExtra("param_selectable_list")
                                ?: ArrayList<NameId>())
                        presenter.setSelectedSubject(data.getParcelableExtra("param_selected_item"))
                        binding.tvSubject.text = presenter.getSelectedSubject()?.name
                        binding.tvSubject.setTextColor(resources.getColor(R.color.color_DE000000))
                    } else if (optionType == AppConstants.ADD_OPTION_TYPE.Faculty) {
                        presenter.setFacultyList(data.getParcelableArrayListExtra("param_selectable_list")
                                ?: ArrayList<NameId>())
                        presenter.setSelectedFaculty(data.getParcelableExtra("param_selected_item"))
                        binding.tvFaculty.text = presenter.getSelectedFaculty()?.name
                        binding.tvFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
                    }
                }
                resultCode == Activity.RESULT_CANCELED -> {
                    if (optionType == AppConstants.ADD_OPTION_TYPE.Subject) {
                        presenter.setSubjectList(data.getParcelableArrayListExtra("param_selectable_list")
                                ?: ArrayList<NameId>())
                    } else if (optionType == AppConstants.ADD_OPTION_TYPE.Faculty) {
                        presenter.setFacultyList(data.getParcelableArrayListExtra("param_selectable_list")
                                ?: ArrayList<NameId>())
                    }
                }
            }
        }
    }

    /**
     * Adapter-driven day taps go through toggleDay, so the chip tint and the list stay in step. A
     * null label is ignored.
     */
    override fun onDaySelected(day: Int, dayText: String?) {
        if (null != dayText) {
            toggleDay(day, dayText)
        }
    }

    /**
     * Opens the picker on the timing's current value and writes the result as 24-hour HH:mm:ss
     * straight into that DayV2 timing, changing it in place. It then redraws the row.
     * areDayTimingsValid later compares these strings.
     */
    override fun onTimingClick(dayItem: DayV2, timingPos: Int, dayPosition: Int, isForStartTime: Boolean) {
        val timing = dayItem.timingList[timingPos]
        val time = if (isForStartTime) timing.dayStartTime else timing.dayEndTime
        val hour = Day.getHour(time)
        val minute = Day.getMinute(time)
        val timePickerFragment = TimePickerDialogFragment()
        timePickerFragment.setTime(hour, minute, false)
        timePickerFragment.setTimeSetListener { hourOfDay, minute ->
            val selectedTime: String
            selectedTime = CommonUtils.formatTwoDigits(hourOfDay.toString()) + ":" + CommonUtils.formatTwoDigits(minute.toString()) + ":" + "00"
            if (isForStartTime) {
                timing.dayStartTime = selectedTime
            } else {
                timing.dayEndTime = selectedTime
            }
            dayAdapter?.updateDay(dayItem, dayPosition)
        }
        timePickerFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Adds tutor_id only for a logged-in tutor, and batch_id only when the id is not -1.
     * Exceptions are logged rather than thrown, so a tracking failure can't stop the Done handler
     * that runs right after it.
     */
    private fun trackEvent(event: String) {
        try {
            val bundle = HashMap<String, Any>()
            if (presenter.isTutorLoggedIn()) {
                bundle["tutor_id"] = presenter.getCurrentUser().id
            }
            if (batchId != -1)
                bundle["batch_id"] = batchId
            bundle["batch_name"] = batchName
            bundle["screen_name"] = "create_classes_screen"
            Analytics.logEvent(event, bundle, this@CreateClassActivity)
        } catch (ex: Exception) {
            ActivityUtils.logException(ex)
        }
    }

    companion object
}
