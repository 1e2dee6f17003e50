/*
 * Form for creating an event for chosen batches, or for updating an existing event when
 * PARAM_IS_UPDATING is set, with a name, a date and time, and a checkbox. The presenter is
 * attached in onCreate and detached in onDestroy. In between it fetches batches, builds batch
 * labels, checks times and saves the event, then calls back onBatchesSelected, onEventCreated or
 * onEventUpdated. Batches are picked in SelectMultiItemActivity under request code 1234. The date
 * picker and then the time picker write into one shared calendar, which onDoneClicked formats for
 * the presenter.
 */
package co.valmera.app.ui.tutor.home.timetable.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import databinding.ActivityCreateEventBinding
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import helpers.DateUtils2
import events.CreateEventPresenter
import events.CreateEventView

class CreateEventActivity : BaseActivity(), CreateEventView {

    @Inject lateinit var presenter: CreateEventPresenter<CreateEventView>

    /**
     * Shared by the pickers, the update prefill and submission; it starts at the moment the
     * activity is created.
     */
    private var calendar: Calendar = Calendar.getInstance()
    /**
     * Null until the presenter delivers batches. After that it holds the fetched list, or the
     * selector's result once one comes back.
     */
    private var selectedBatches: ArrayList<BatchBaseModel>? = null
    /**
     * Stays 0 in create mode; only update mode reads it.
     */
    private var eventId: Int = 0
    private lateinit var binding: ActivityCreateEventBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateEventBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Injection and attach must come before the click listeners set up in initializeScreen can
        // reach the presenter.
        injectDependencies()
        initializeScreen()
    }

    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    fun initializeScreen() {
        setupToolbar()
        if (intent.getBooleanExtra("PARAM_IS_UPDATING", false)) {
            // If any extra is missing, the method returns before setClickListeners, so none of the
            // form's click handlers are attached.
            if (!intent.hasExtra("PARAM_BATCH_NAME") || !intent.hasExtra("PARAM_EVENT_NAME")
                    || !intent.hasExtra("PARAM_EVENT_DATE") || !intent.hasExtra("PARAM_EVENT_TIME")
                    || !intent.hasExtra("PARAM_EVENT_ID")) {
                showToast(getString(R.string.error_editing))
                return
            }
            binding.tvSelectBatch.setText(intent.getStringExtra("PARAM_BATCH_NAME"))
            binding.tvSelectBatch.isClickable = false
            binding.tvSelectBatch.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
            binding.etEventName.setText(intent.getStringExtra("PARAM_EVENT_NAME"))
            eventId = intent.getIntExtra("PARAM_EVENT_ID", 0)
            // Date and time extras are joined with the comma-separated format string and parsed
            // with the display format. If parsing fails, the calendar keeps the current time and
            // the time label keeps its placeholder.
            val dateFormatter = SimpleDateFormat(DateUtils2.getDisplayDateTimeFormat(), Locale.getDefault())
            try {
                val dateTimeString = String.format(getString(R.string.comma_separated_full_date_time),
                        intent.getStringExtra("PARAM_EVENT_DATE"), intent.getStringExtra("PARAM_EVENT_TIME"))
                calendar.time = dateFormatter.parse(dateTimeString)
                binding.tvSelectTime.setText(DateUtils2.formatDisplayDateTime(calendar.time.time))
            } catch (e: ParseException) { e.printStackTrace() }
        }
        setClickListeners()
    }

    fun setupToolbar() {
        val toolbar: Toolbar = findViewById(co.valmera.cryst.R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.create_event)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setClickListeners() {
        binding.tvSelectBatch.setOnClickListener { onSelectBatchClicked() }
        binding.btnDone.setOnClickListener { onDoneClicked() }
        binding.tvSelectTime.setOnClickListener { showDatePicker() }
    }

    fun onSelectBatchClicked() {
        // The first tap fetches batches, and the presenter's onBatchesSelected callback stores
        // them and opens the selector. Later taps reuse the stored list.
        if (selectedBatches != null) openBatchSelector()
        else presenter.fetchBatches()
    }

    fun onDoneClicked() {
        if (!TextUtils.isEmpty(binding.etEventName.text)) {
            // This passes once the label differs from its placeholder or a list is stored. That
            // includes a fetched list the user never confirmed, and the prefilled batch name in
            // update mode.
            if (binding.tvSelectBatch.text.toString() != getString(R.string.select_batch) || selectedBatches != null) {
                // The label changes only after a valid time is picked or the update prefill
                // succeeds.
                if (binding.tvSelectTime.text.toString() != getString(R.string.select_time)) {
                    val name = binding.etEventName.text.toString()
                    // Only year, month, day, hour and minute are ever set, so the seconds come
                    // from the creation time. A 14:05 pick can therefore be sent as 14:05:37.
                    val date = DateUtils2.formatMillis(calendar.time.time, "yyyy-MM-dd HH:mm:ss")
                    if (intent.getBooleanExtra("PARAM_IS_UPDATING", false)) {
                        // An update sends the event id instead of batches.
                        presenter.updateEvent(eventId, date, name, binding.checkBox.isChecked)
                    } else presenter.createEvent(name, selectedBatches, date, binding.checkBox.isChecked)
                }
                else showError(getString(R.string.select_event_time))
            } else showError(getString(R.string.select_batch_exclamation))
        } else showError(getString(R.string.name_cannot_be_empty))
    }

    override fun onBatchesSelected(selectedItems: ArrayList<BatchBaseModel>?) {
        selectedBatches = selectedItems
        openBatchSelector()
    }

    fun openBatchSelector() {
        val selectMultiItemActivityIntent = Intent(this, SelectMultiItemActivity::class.java)
        // The current list is handed over as the selectable items, and the result comes back in
        // onActivityResult under the same code.
        selectMultiItemActivityIntent.putParcelableArrayListExtra("param_selectable_list", selectedBatches)
        startActivityForResult(selectMultiItemActivityIntent, 1234)
    }

    override fun showSelectBatchError() = showError(R.string.select_batch_exclamation)

    fun showDatePicker() {
        val datePickerDialogFragment = DatePickerDialogFragment()
        // The picker opens on the calendar's date, and its minimum is now, so past days cannot be
        // chosen.
        datePickerDialogFragment.setDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        datePickerDialogFragment.setMinDate(Calendar.getInstance().timeInMillis)
        datePickerDialogFragment.setDateSetListener { year, month, dayOfMonth ->
            calendar.run {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
            // Choosing a date leads straight to the time picker, so date and time are picked as
            // one sequence.
            showTimePicker()
        }
        datePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    fun showTimePicker() {
        val timePickerDialogFragment = TimePickerDialogFragment()
        timePickerDialogFragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
        timePickerDialogFragment.setTimeSetListener { hour, minute ->
            // A time in the past is rejected and the picker is shown again
            if (presenter.isTimeInPast(calendar, hour, minute)) {
                showToast(getString(R.string.event_time_after_current_time))
                showTimePicker()
                return@setTimeSetListener
            }
            // Hour and minute are written only after the check passes. The label update is what
            // lets onDoneClicked accept the time.
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            binding.tvSelectTime.setText(DateUtils2.formatDisplayDateTime(calendar.time.time))
        }
        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Both arguments are ignored. The caller receives RESULT_OK with an empty intent.
     */
    override fun onEventCreated(sendNotification: Boolean, showError: Boolean?) {
        showToast(getString(R.string.event_created_successfully))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onEventUpdated() {
        showToast(getString(R.string.event_updated_successfully))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the batch selector with data counts. PARAM_ITEMS replaces the
        // stored list, and the label shows the names built by the presenter.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK && data != null) {
            selectedBatches = data.getParcelableArrayListExtra("PARAM_ITEMS")
            binding.tvSelectBatch.setText(presenter.getBatchNames(selectedBatches))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Closing from the up arrow sets no result, so the caller gets the default
                // cancelled result.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
