/*
 * Shows one test or folder item taken from the launching intent and lets the user set a time
 * window and an attempt limit before creating or updating it through ImportTestViewModel. The time
 * and attempt bottom sheets report back through the FreeTestTimelineListener callbacks. Each
 * callback updates its label and also stores the value in the view model, which holds what gets
 * submitted. Save and publish results arrive as Resource states. On success the activity sets
 * RESULT_OK and shows a confirmation sheet, and dismissing that sheet finishes the activity.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestSaveBottomSheet
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestSaveBottomSheet.SaveSheetListener
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestStudentAttemptsBottomSheet
import co.valmera.app.ui.common.freeresources.freetest.bottomsheets.FreeTestStudentTimeBottomSheet
import co.valmera.app.utils.AppConstants
import databinding.ActivityImportTestTimelineBinding
import h7.ImportTestViewModel
import i7.FreeTestTimelineListener
import helpers.DateUtils2
import resource.Resource
import utils.ViewUtils

class ImportTestTimelineActivity : BaseActivity(), FreeTestTimelineListener,
    SaveSheetListener {

    private lateinit var viewModel: ImportTestViewModel
    private lateinit var binding: ActivityImportTestTimelineBinding

    private var testFolder: TestFolderListItem? = null

    companion object {}

    //region Android Functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImportTestTimelineBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // setupViewModel must run before setupViews, because setupViews writes the edit type,
        // parent folder id, attempts and times into the view model.
        setupViewModel()
        setupViews()
        observeViewModel()
    }
    //endregion

    //region Private Functions

    //region Setup

    private fun setupViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[ImportTestViewModel::class.java]
    }

    private fun setupViews() {
        testFolder = intent.getParcelableExtra("param_test_folder_list_item")
        // This must be set before the isEditing check further down. When the extra is absent it
        // defaults to false, which means create mode.
        viewModel.setEditType(intent.getBooleanExtra("param_test_edit_type", false))
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tests)
        binding.toolbar.setNavigationOnClickListener(::onNavigationClick)

        // Going through onAttemptsChanged keeps the label and the view model in step. For example,
        // a value of 3 shows and stores "3", while -1 shows and stores the unlimited string.
        testFolder?.noOfAttempts?.let { attempts ->
            val attemptsCount = attempts.toInt()
            // -1 stands for an unlimited number of attempts
            onAttemptsChanged(
                if (attemptsCount == -1) getString(R.string.unlimited) else attemptsCount.toString()
            )
        }

        // The time and attempts settings are hidden only for items whose typeOfTest equals the
        // TB_CMS source value.
        binding.layoutTestSettings.visibility =
            ViewUtils.toVisibility(testFolder?.typeOfTest != AppConstants.TestSource.TB_CMS.value)
        binding.layoutTestItem.tvDetails.visibility = View.GONE
        binding.layoutTestItem.tvStatus.visibility = View.GONE
        binding.layoutTestItem.ivOptions.visibility = View.GONE
        binding.layoutTestItem.cbSelect.visibility = View.GONE
        binding.layoutTestItem.tvName.text = testFolder?.name
        // The safe call yields a nullable Boolean, so isTrue turns it into a plain condition for
        // choosing between the folder and test icons.
        binding.layoutTestItem.ivIcon.setImageResource(if (ViewUtils.isTrue(testFolder?.type?.equals("folder"))) R.drawable.ic_folder_new else R.drawable.ic_test_new)

        binding.layoutTime.setOnClickListener(::onTimeClick)
        binding.layoutAttempts.setOnClickListener(::onAttemptsClick)
        binding.btnDone.setOnClickListener(::onFolderActionClick)

        viewModel.setParentFolderId(intent.getStringExtra("param_test_parent_folder_id"))

        // In edit mode the stored epoch times are replayed through the same callbacks the time
        // sheet uses. A time whose formatEpoch result is null is neither shown nor stored.
        if (viewModel.isEditing()) {
            testFolder?.epochStartTime?.toLong()?.let {
                DateUtils2.formatEpoch(it)?.let { startTime ->
                    onStartTimeSelected(startTime, it)
                }
            }
            testFolder?.epochEndTime?.toLong()?.let {
                DateUtils2.formatEpoch(it)?.let { endTime ->
                    onEndTimeSelected(endTime, it)
                }
            }
        }
    }
    //endregion

    //region Observer
    private fun observeViewModel() {
        viewModel.saveFreeTestStatus.observe(this, ::handleSaveFreeTestState)
        viewModel.publishFreeTestStatus.observe(this, ::handlePublishTestState)
    }

    /**
     * ERROR only hides the progress indicator. RESULT_OK is set before the sheet appears, so the
     * caller receives it when onSaveSheetDismissed finishes the activity.
     */
    private fun handlePublishTestState(resource: Resource<Any>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showProgress()
            ResourceStatus.ERROR -> hideProgress()
            ResourceStatus.SUCCESS -> {
                hideProgress()
                setResult(RESULT_OK)
                // publishType = true marks this as the publish confirmation, while the save
                // handler passes false.
                FreeTestSaveBottomSheet(
                    this,
                    publishType = true
                )
                    .show(supportFragmentManager, "FreeTestSaveBottomSheet")
            }
            else -> {}
        }
    }

    private fun handleSaveFreeTestState(resource: Resource<Any>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showProgress()
            ResourceStatus.ERROR -> hideProgress()
            ResourceStatus.SUCCESS -> {
                hideProgress()
                setResult(RESULT_OK)
                FreeTestSaveBottomSheet(this, publishType = false)
                    .show(supportFragmentManager, "FreeTestSaveBottomSheet")
            }
            else -> {}
        }
    }
    //endregion

    //region On Click
    private fun onNavigationClick(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * The formatted label text, not the epoch, is handed to the sheet. It is passed only when the
     * view model holds a value, so the sheet opens blank when no time has been chosen.
     */
    private fun onTimeClick(view: View) {
        val startTime =
            if (ViewUtils.hasValue(viewModel.startTimeValue())) binding.tvStartTime.text.toString() else ""
        val endTime = if (ViewUtils.hasValue(viewModel.endTimeValue())) binding.tvEndTime.text.toString() else ""
        val timeBottomSheet = FreeTestStudentTimeBottomSheet(this, startTime, endTime)
        timeBottomSheet.show(supportFragmentManager, "FreeTestTimeBottomSheet")
    }

    private fun onAttemptsClick(view: View) {
        val studentAttemptsBottomSheet =
            FreeTestStudentAttemptsBottomSheet(this, viewModel.attemptsValue())
        studentAttemptsBottomSheet.show(supportFragmentManager, "FreeTestCountBottomSheet")
    }

    /**
     * Nothing happens if the intent carried no item. isEditing decides between an update and a
     * create.
     */
    private fun onFolderActionClick(view: View) {
        testFolder?.let {
            if (viewModel.isEditing()) {
                viewModel.updateFolder(it)
            } else {
                viewModel.createFolder(it)
            }
        }
    }
    //endregion

    //region Override Functions
    override fun onStartTimeSelected(startTime: String, epochTime: Long) {
        binding.tvStartTime.text = startTime
        viewModel.setStartTime(epochTime)
    }

    /**
     * An empty endTime hides both the end time and its label, but the epoch is still passed to the
     * view model.
     */
    override fun onEndTimeSelected(endTime: String, epochTime: Long) {
        binding.tvEndTime.visibility = ViewUtils.toVisibility(ViewUtils.isNotEmpty(endTime))
        binding.tvEndTimeLabel.visibility = ViewUtils.toVisibility(ViewUtils.isNotEmpty(endTime))
        binding.tvEndTime.text = endTime
        viewModel.setEndTime(epochTime)
    }

    /**
     * The view model receives the display text, so an unlimited limit is stored as the localized
     * unlimited string rather than -1.
     */
    override fun onAttemptsChanged(attemptsText: String) {
        binding.tvAttempts.text = attemptsText
        viewModel.setAttempts(attemptsText)
    }

    /**
     * Fired after the confirmation sheet closes, ending the screen with the result set by the save
     * or publish handler.
     */
    override fun onSaveSheetDismissed() {
        finish()
    }
    //endregion

    //endregion
}
