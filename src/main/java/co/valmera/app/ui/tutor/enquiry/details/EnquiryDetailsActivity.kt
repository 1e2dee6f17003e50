/*
 * Shows one enquiry taken from the launching intent and lets the user change its status, schedule
 * call, demo or counselling activities, mark activities done or missed, and open the edit,
 * history, message and delete flows. Each action goes to the injected presenter, which answers
 * through EnquiryDetailsView callbacks such as onStatusUpdated and onActivitiesLoaded; these
 * update the enquiry field and redraw it with populateDetails. The presenter must be injected and
 * attached in onCreate before initViews, since view setup and the first activity fetch already
 * call it. A hasChanges flag decides whether leaving reports RESULT_OK or RESULT_CANCELED.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import co.valmera.app.ui.tutor.enquiry.details.history.EnquiryHistoryActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.utils.CommonUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.EnquiryDetailsBinding
import je.EnquiryDetailsPresenter
import je.EnquiryDetailsView
import je.EnquiryStatusAdapter
import androidx.core.view.ViewCompat
import helpers.ActivityUtils
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

class EnquiryDetailsActivity : BaseActivity(), EnquiryDetailsView {

    /**
     * Created in initViews and filled by onActivitiesLoaded; it is null before initViews runs.
     */
    private var activitiesAdapter: EnquiryActivitiesAdapter? = null
    /**
     * Built once by setupStatusBottomSheet and reused on every status edit click.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private lateinit var binding: EnquiryDetailsBinding

    @Inject
    lateinit var presenter: EnquiryDetailsPresenter<EnquiryDetailsView>

    /**
     * Shared, mutable date and time that the pickers start from and write into. It keeps the last
     * chosen value, so scheduling a second activity starts from the previous pick rather than from
     * now.
     */
    private var calendar: Calendar = Calendar.getInstance()
    /**
     * Not private because DeleteConfirmListener reads it; replaced as a whole when the edit screen
     * returns a result.
     */
    var enquiry: Enquiry? = null
    /**
     * Read from the intent and only forwarded to the edit screen.
     */
    private var editable: Boolean = true
    /**
     * Set by a status update, an accepted activity time or a successful edit. Home and back read
     * it to choose the result code.
     */
    private var hasChanges: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EnquiryDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Requires a non-null enquiry and both the tutor and editable extras. Otherwise it shows
        // an error and finishes before injection, which is why onDestroy checks isInitialized.
        if (intent == null || intent.getParcelableExtra<Enquiry>("param_enquiry") == null ||
            !intent.hasExtra("PARAM_CURRENT_TUTOR") || !intent.hasExtra("PARAM_IS_EDITABLE")
        ) {
            showMessage(getString(R.string.enquiry_display_error))
            finish()
            return
        }

        enquiry = intent.getParcelableExtra("param_enquiry")
        intent.getParcelableExtra<TutorBaseModel>("PARAM_CURRENT_TUTOR")
        editable = intent.getBooleanExtra("PARAM_IS_EDITABLE", false)

        // Injection must come before initViews, because the adapter, the status sheet and
        // fetchActivities all use the presenter.
        attachPresenter()
        initViews()
    }

    private fun attachPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(co.valmera.cryst.R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = enquiry?.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        setupToolbar()
        populateDetails()

        // Initialize Recycler
        ViewCompat.setNestedScrollingEnabled(binding.activitiesRecycler, false)
        binding.activitiesRecycler.setHasFixedSize(true)
        binding.activitiesRecycler.layoutManager = LinearLayoutManager(this)
        // Starts empty; its contents arrive through onActivitiesLoaded after fetchActivities.
        activitiesAdapter = EnquiryActivitiesAdapter(this, ArrayList(), presenter)
        activitiesAdapter?.setOnItemClickListener(object :
            EnquiryActivitiesAdapter.OnActivityClickListener {
            override fun onActivityClick(activity: EnquiryActivity?) {
                // hasPermission returns true, so any non-null tapped activity opens the mark
                // sheet.
                if (hasPermission() && activity != null) {
                    showMarkActivitySheet(activity)
                }
            }
        })
        binding.activitiesRecycler.adapter = activitiesAdapter

        // Initialize Update Status Bottom Sheet
        setupStatusBottomSheet()

        // First load of activities; the presenter answers through onActivitiesLoaded.
        fetchActivities()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        binding.detail.refreshButton.setOnClickListener { refreshEnquiry() }
        binding.editStatusButton.setOnClickListener { onEditStatusClicked() }
        binding.detail.callButton.setOnClickListener { dialMobile() }
        binding.detail.smsButton.setOnClickListener { openSendMessage() }
        binding.detail.historyButton.setOnClickListener { openHistory() }
        binding.editButton.setOnClickListener { openEditEnquiry() }
        binding.detail.editMenuButton.setOnClickListener { openEditEnquiry() }
        binding.callActivityButton.setOnClickListener { onCallActivityAdded() }
        binding.demoButton.setOnClickListener { onDemoAdded() }
        binding.counsellingButton.setOnClickListener { onCounsellingAdded() }
    }

    /**
     * Presenter callback after enrolling from the batch selector; it reloads activities so the
     * list reflects the change.
     */
    override fun onStudentAdded() {
        showMessage(getString(R.string.student_added))
        fetchActivities()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_enquiry_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation follows the same rule as onBackPressed: RESULT_OK through
            // closeWithResult if anything changed, otherwise RESULT_CANCELED.
            android.R.id.home -> {
                if (hasChanges) {
                    closeWithResult()
                } else {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }

            R.id.item_delete -> {
                if (hasPermission()) {
                    showDeleteConfirmation()
                }
            }

            R.id.item_edit -> openEditEnquiry()

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Re-run after each status change and edit result, so every branch sets both text and
     * visibility rather than relying on layout defaults.
     */
    private fun populateDetails() {
        binding.detail.nameText.text = enquiry?.name

        binding.detail.subjectText.text = enquiry?.subject

        // Optional fields are hidden with GONE so that they take no space when blank.
        if (CommonUtils.isTextNotEmpty(enquiry?.source)) {
            binding.detail.sourceText.visibility = View.VISIBLE
            binding.detail.sourceText.text = enquiry?.source
        } else {
            binding.detail.sourceText.visibility = View.GONE
        }

        if (CommonUtils.isTextNotEmpty(enquiry?.mobile)) {
            binding.detail.mobileText.visibility = View.VISIBLE
            binding.detail.mobileLabel.visibility = View.VISIBLE
            binding.detail.mobileText.text = enquiry?.mobile
        } else {
            binding.detail.mobileLabel.visibility = View.GONE
            binding.detail.mobileText.visibility = View.GONE
        }

        // A known status value shows its display name and colour. A value with no match, say
        // "xyz", is shown upper-cased as "XYZ" with a royal blue icon.
        val enquiryStatus = EnquiryStatus.valueOfStatusValue(enquiry?.status, this)
        if (enquiryStatus != null) {
            binding.statusText.text = enquiryStatus.name
            // Color.parseColor throws IllegalArgumentException if colorCode is not a colour string
            // it recognises.
            binding.statusIcon.setColorFilter(Color.parseColor(enquiryStatus.colorCode))
        } else {
            binding.statusText.text = enquiry?.status?.uppercase(Locale.getDefault())
            binding.statusIcon.setColorFilter(ContextCompat.getColor(this, R.color.royalblue))
        }

        if (!enquiry?.assignedLeadName.isNullOrEmpty()) {
            binding.detail.assignedToText.visibility = View.VISIBLE
            // assigned_to_someone is a format string whose placeholder receives the lead's name.
            binding.detail.assignedToText.text =
                String.format(
                    Locale.getDefault(),
                    getString(R.string.assigned_to_someone),
                    enquiry?.assignedLeadName
                )
        } else {
            binding.detail.assignedToText.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(enquiry?.notes)) {
            binding.notesText.text = enquiry?.notes
        } else {
            binding.notesText.text = getString(R.string.no_notes_provided)
        }
    }

    /**
     * Presenter callback after a status update. It stores the new value locally and marks the
     * screen as changed, so the caller gets RESULT_OK.
     */
    override fun onStatusUpdated(status: EnquiryStatus?) {
        hasChanges = true
        enquiry?.status = status?.value
        populateDetails()
    }

    private fun refreshEnquiry() {
        presenter.fetchEnquiry()
    }

    fun onEditStatusClicked() {
        if (hasPermission()) {
            bottomSheetDialog?.show()
        }
    }

    private fun setupStatusBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        // Inflated with no parent because the dialog becomes its container through setContentView.
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_update_status, null)

        val rvStatuses = sheetView.findViewById<RecyclerView>(R.id.rv_statuses)
        rvStatuses.setHasFixedSize(true)
        rvStatuses.layoutManager = LinearLayoutManager(this)

        // The sheet holds the full status list. Selecting a status dismisses the sheet and then
        // asks the presenter to update.
        val statuses = EnquiryStatus.getEnquiryStatuses(this)
        val adapter = EnquiryStatusAdapter(this, statuses)
        adapter.setOnStatusSelectedListener(object : EnquiryStatusAdapter.OnStatusSelectedListener {
            override fun onStatusSelected(status: EnquiryStatus?) {
                bottomSheetDialog?.dismiss()
                enquiry?.let {
                    presenter.updateEnquiryStatus(
                        it.id, status, if (presenter.caretakerId == presenter.tutorId) -1 else {
                            presenter.caretakerId
                        }
                    )
                }
            }
        })
        rvStatuses.adapter = adapter

        val tvCancel = sheetView.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog?.setContentView(sheetView)
    }

    /**
     * Each add button creates a blank activity tagged with its type string and starts the
     * date-then-time picker chain. Nothing is sent until a time is accepted.
     */
    private fun onCallActivityAdded() {
        if (hasPermission()) {
            val newActivity = EnquiryActivity()
            newActivity.type = "call"
            showDatePicker(newActivity)
        }
    }

    private fun onDemoAdded() {
        if (hasPermission()) {
            val newActivity = EnquiryActivity()
            newActivity.type = "demo"
            showDatePicker(newActivity)
        }
    }

    private fun onCounsellingAdded() {
        if (hasPermission()) {
            val newActivity = EnquiryActivity()
            newActivity.type = "counselling"
            showDatePicker(newActivity)
        }
    }

    /**
     * Does nothing when enquiry is null.
     */
    private fun fetchActivities() {
        enquiry?.let {
            presenter.fetchActivities(
                it.id,
                if (presenter.caretakerId == presenter.tutorId) -1 else presenter.caretakerId
            )
        }
    }

    /**
     * Opens at the shared calendar's date. The chosen day is written back into calendar before the
     * time picker opens.
     */
    private fun showDatePicker(activity: EnquiryActivity) {
        val dialogFragment = DatePickerDialogFragment()
        dialogFragment.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // The minimum date comes from the current instant, not from calendar, so past days cannot
        // be picked even when calendar holds an older date.
        dialogFragment.setMinDate(Calendar.getInstance().timeInMillis)
        dialogFragment.setDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
            override fun onDateSet(year: Int, month: Int, day: Int) {
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                showTimePicker(activity)
            }
        })
        dialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    private fun showTimePicker(activity: EnquiryActivity) {
        val timePickerDialogFragment = TimePickerDialogFragment()
        timePickerDialogFragment.setTime(
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false
        )
        timePickerDialogFragment.setTimeSetListener(object :
            TimePickerDialogFragment.OnTimeSetListener {
            override fun onTimeSet(hour: Int, minute: Int) {
                // Checks the overlap on calendar's date with the proposed hour and minute before
                // they are stored. On overlap the picker reopens, so the user loops until choosing
                // a free slot or cancelling.
                if (presenter.isTimeOverlapping(calendar, hour, minute)) {
                    showMessage(getString(R.string.enquiry_time_alert_msg))
                    showTimePicker(activity)
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                    calendar.set(Calendar.MINUTE, minute)

                    // The end time is derived from calendar only after both date and time are set,
                    // so this order matters.
                    activity.endTime = presenter.formatEndTime(calendar)

                    // Set here rather than in a presenter callback, so leaving reports RESULT_OK
                    // as soon as a time is accepted.
                    hasChanges = true
                    enquiry?.let {
                        presenter.updateActivityTime(
                            it.id, activity, if (presenter.caretakerId == presenter.tutorId) {
                                -1
                            } else {
                                presenter.caretakerId
                            }
                        )
                    }
                }
            }
        })

        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * A new sheet is built on each tap, unlike the reused status sheet. Done and missed send the
     * matching status string for this activity's id.
     */
    private fun showMarkActivitySheet(activity: EnquiryActivity) {
        val bottomSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_mark_activity, null)

        val llMarkDone = sheetView.findViewById<LinearLayout>(R.id.ll_mark_done)
        val llMarkMissed = sheetView.findViewById<LinearLayout>(R.id.ll_mark_missed)

        llMarkDone.setOnClickListener {
            bottomSheet.dismiss()
            enquiry?.let {
                presenter.updateActivityStatus(
                    it.id, activity.id, "done", if (presenter.caretakerId == presenter.tutorId) {
                        -1
                    } else {
                        presenter.caretakerId
                    }
                )
            }
        }

        llMarkMissed.setOnClickListener {
            bottomSheet.dismiss()
            enquiry?.let {
                presenter.updateActivityStatus(
                    it.id, activity.id, "missed", if (presenter.caretakerId == presenter.tutorId) {
                        -1
                    } else {
                        presenter.caretakerId
                    }
                )
            }
        }

        val tvCancel = sheetView.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener { bottomSheet.dismiss() }
        bottomSheet.setContentView(sheetView)
        bottomSheet.show()
    }

    private fun dialMobile() {
        ActivityUtils.dialNumber(this, enquiry?.mobile)
    }

    private fun openEditEnquiry() {
        if (hasPermission()) {
            val intent = Intent(this, EditEnquiryActivity::class.java)
            // The edit screen's result is read in onActivityResult under REQUEST_CODE_EDIT, taking
            // the enquiry from this same key.
            intent.putExtra("param_enquiry", enquiry)
            intent.putExtra("PARAM_IS_EDITABLE", editable)
            startActivityForResult(intent, REQUEST_CODE_EDIT)
        }
    }

    private fun openHistory() {
        val intent = Intent(this, EnquiryHistoryActivity::class.java)
        intent.putExtra("param_enquiry", enquiry)
        startActivity(intent)
    }

    private fun openSendMessage() {
        val intent =
            Intent(this, CreateMessageActivity::class.java).putExtra(
                "param_message_type", "TYPE_ENQUIRY_SMS"
            )
        // Passes the enquiry id, the caretaker-or-minus-one value and the mobile so the composer
        // can send an enquiry SMS.
        val intent1 = intent.putExtra("PARAM_ENQUIRY_ID", enquiry?.id).putExtra(
            "CARETAKER_TUTOR_ID",
            if (presenter.caretakerId == presenter.tutorId) {
                -1
            } else {
                presenter.caretakerId
            }
        )
        startActivityForResult(intent1.putExtra("PARAM_ENQUIRY_MOBILE", enquiry?.mobile), 69)
    }

    private fun showDeleteConfirmation() {
        val messageDialog = CommonMessageDialog.newInstance(
            getString(R.string.cancel), getString(R.string.delete),
            getString(R.string.delete_enquiry_alert_msg),
            getString(R.string.delete_enquiry_confirmation_msg)
        )
        // The listener gets both the dialog and this activity so it can dismiss the dialog and
        // reach enquiry and presenter.
        messageDialog.setListener(DeleteConfirmListener(messageDialog, this))
        messageDialog.show(supportFragmentManager, CommonMessageDialog.TAG)
    }

    /**
     * Each part is wrapped separately, so an error while showing batch data still lets the
     * activity list update. The batch layout is only made visible here and never hidden again.
     */
    override fun onActivitiesLoaded(model: EnquiryListActivityModel?) {
        try {
            if (model?.enquiryActivityModel?.batchData?.isNotEmpty() == true) {
                binding.detail.batchLayout.visibility = View.VISIBLE
                binding.detail.batchText.text = model.enquiryActivityModel?.batchData
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            // Receives null when the model or any nested field is null; updateList decides how to
            // handle that.
            activitiesAdapter?.updateList(model?.enquiryActivityModel?.enquiryActivities)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Called by the presenter; the chosen batches come back to onActivityResult under request code
     * 1234.
     */
    override fun showBatchSelector(selectableList: ArrayList<BatchBaseModel>?) {
        startActivityForResult(
            Intent(
                this,
                SelectMultiItemActivity::class.java
            ).putParcelableArrayListExtra("param_selectable_list", selectableList).putExtra(
                "PARAM_ENQUIRY_ID",
                enquiry?.id
            ), 1234
        )
    }

    /**
     * Always reports RESULT_OK, whether it is reached from a presenter callback, or the home button
     * or back with changes.
     */
    override fun closeWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Returns true unconditionally, so every action gated by it proceeds.
     */
    private fun hasPermission(): Boolean {
        return true
    }

    /**
     * A successful edit replaces enquiry with the returned one and redraws, and a successful 1234
     * result enrols students into the selected batches. Any other code or a cancelled result is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_EDIT && resultCode == Activity.RESULT_OK) {
            hasChanges = true
            enquiry = data?.getParcelableExtra("param_enquiry")
            populateDetails()
        } else if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            // Enrolment needs both name and mobile; if either is missing, a message is shown and
            // nothing is sent.
            if (enquiry?.name == null || enquiry?.mobile == null) {
                showMessage(getString(R.string.not_enough_details))
                return
            }
            enquiry?.let {
                presenter.enrollStudents(
                    it.name,
                    it.mobile, data?.getParcelableArrayListExtra("PARAM_ITEMS"), it.id
                )
            }
        }
    }

    /**
     * Back follows the same result rule as the home button.
     */
    override fun onBackPressed() {
        if (hasChanges) {
            closeWithResult()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onDestroy() {
        // The guards cover the early finish in onCreate, where injection never ran.
        if (::presenter.isInitialized) presenter.onDetach()
        if (this::presenter.isInitialized) presenter.detach()
        super.onDestroy()
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the edit screen's result.
         */
        private const val REQUEST_CODE_EDIT = 9055
    }
}
