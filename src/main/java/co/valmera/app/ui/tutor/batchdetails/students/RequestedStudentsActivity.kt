/*
 * Hosts one StudentsFragment that lists pending join requests for either a batch or a course, and
 * drives it from an accept-all button and a search box. onCreate reads the intent extras, injects
 * dependencies, then wires the search view and creates the fragment. Search text is debounced on a
 * Timer thread and posted back through a main-thread Handler before it reaches the fragment's
 * presenter. The fragment calls back through StudentsFragmentListener to show or hide accept-all
 * and to update the request-count title.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import databinding.ActivityRequestedStudentBinding
import dialogs.ConfirmDialog
import extensions.toVisibility
import java.util.Timer
import java.util.TimerTask

class RequestedStudentsActivity : BaseActivity(), StudentsFragment.StudentsFragmentListener {

    private lateinit var binding: ActivityRequestedStudentBinding
    private lateinit var studentsFragment: StudentsFragment
    private var batchCode: String? = null
    private var batchName: String? = null
    private var batchShareMessage: String? = null
    private var batchId = 0
    private var batchOwnerId = 0
    private var isOnlineBatch = false
    private var isOnlineCourse = false
    private var isBatchPremium = false
    private var coownerSettings: BatchCoownerSettings? = null
    /**
     * The CURRENT default is always overwritten with REQUESTED in onCreate, whatever extras
     * arrive.
     */
    private var requestType: String = AppConstants.RequestFilter.CURRENT.value

    private var courseId = 0
    /**
     * Kept as a var because a cancelled Timer cannot schedule again, so each keystroke swaps in a
     * new one.
     */
    private var searchTimer = Timer()
    /**
     * Built during construction on the main thread, so posted blocks run on the UI thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestedStudentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        with(intent) {
            batchCode = getStringExtra("PARAM_BATCH_CODE")
            batchName = getStringExtra("PARAM_BATCH_NAME")
            batchShareMessage = getStringExtra("PARAM_BATCH_SHARE_MESSAGE")
            // -1 means no batch was passed and makes setupStudentsFragment pick the course
            // variant.
            batchId = getIntExtra("PARAM_BATCH_ID", -1)
            batchOwnerId = getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            isOnlineBatch = getBooleanExtra("PARAM_IS_ONLINE_BATCH", false)
            coownerSettings = getParcelableExtra("param_coowner_settings")
            requestType = AppConstants.RequestFilter.REQUESTED.value

            courseId = getIntExtra("PARAM_COURSE_ID", -1)
            isOnlineCourse = getBooleanExtra("PARAM_IS_ONLINE_COURSE", false)
            isBatchPremium = getBooleanExtra("PARAM_IS_BATCH_PREMIUM", false)
        }
        initPresenter()
        setupStudentsFragment()
        binding.tvAcceptAll.setOnClickListener { onAcceptAllClick() }
    }

    override fun isPremiumBatch(): Boolean {
        return isBatchPremium
    }

    override fun setAcceptAllVisibility(show: Boolean) {
        binding.tvAcceptAll.visibility = show.toVisibility()
    }

    private fun onAcceptAllClick() {
        showAcceptAllDialog()
    }

    private fun showAcceptAllDialog() {
        val confirmDialog = ConfirmDialog(
                this, 1, R.drawable.ic_alert_dialog,
                getString(R.string.accept_all_requests),
                getString(R.string.all_students_will_be_added),
                getString(R.string.accept_all),
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onNegativeClick(dialogId: Int) {}

                    // Resolves the fragment by the tag given to replace() in
                    // setupStudentsFragment.
                    override fun onPositiveClick(dialogId: Int) {
                        (supportFragmentManager.findFragmentByTag(STUDENTS_FRAGMENT_TAG)
                                as StudentsFragment).acceptAllRequests()
                    }
                },
                false, "", true
        )
        confirmDialog.setCancelable(false)
        // Keeps a second show() call off a dialog that is already on screen.
        if (!confirmDialog.isShowing)
            confirmDialog.show()
    }

    private fun initPresenter() {
        activityComponent.inject(this)
    }

    private fun setupSearchView() {
        val searchBox = binding.layoutSearch.searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)!!
        searchBox.setBackgroundColor(resources.getColor(R.color.white))

        binding.layoutSearch.searchView.setOnSearchClickListener {
            onSearchOpenClick()
        }
        binding.layoutSearch.searchView.setOnCloseListener {
            onSearchCloseClick()
        }
        binding.layoutSearch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the query cancels any pending debounced search and reloads the
                // unfiltered list.
                if (TextUtils.isEmpty(newText)) {
                    searchTimer.cancel()
                    // Reloads only once the search view has been laid out with a nonzero width.
                    if (binding.layoutSearch.searchView.width > 0) {
                        studentsFragment.presenter?.setSearchText(null)
                        studentsFragment.loadStudents(true, requestType)
                    }
                } else {
                    // Each keystroke restarts the 500 ms wait: typing "a" at 0 ms and "ab" at 200
                    // ms cancels the first task, so only "ab" is searched, at 700 ms.
                    searchTimer.cancel()
                    searchTimer = Timer()
                    // Debounce typing: search only after 500 ms without further input
                    searchTimer.schedule(object : TimerTask() {
                        override fun run() {
                            // TimerTask.run executes on the Timer's background thread, so
                            // presenter and view work is handed to the main thread.
                            handler.post {
                                studentsFragment.presenter?.setSearchText(newText)
                                studentsFragment.loadStudents(true, requestType)
                            }
                        }
                    }, 500)
                }
                return true
            }
        })
    }

    private fun setupStudentsFragment() {
        binding.layoutSearch.root.setOnClickListener {
            onSearchIconClick()
        }
        setupSearchView()
        supportFragmentManager.beginTransaction().apply {
            // A valid batchId selects the eleven-argument batch overload, otherwise the course
            // overload built from courseId and isOnlineCourse.
            studentsFragment = if (batchId != -1)
                StudentsFragment.newInstance(batchShareMessage, batchCode, batchName, batchId, batchOwnerId,
                        isOnlineBatch, requestType, coownerSettings, true, false, true)
            else
                StudentsFragment.newInstance(isOnlineCourse, courseId, requestType, coownerSettings,
                        true, false)
            // The back-stack entry is never popped on its own, because onBackPressed finishes the
            // whole activity.
            replace(R.id.frame_layout, studentsFragment, STUDENTS_FRAGMENT_TAG).addToBackStack(STUDENTS_FRAGMENT_TAG)
            commit()
        }
    }

    /**
     * Returning false lets SearchView carry out its default collapse after the label is shown
     * again.
     */
    private fun onSearchCloseClick(): Boolean {
        binding.layoutSearch.tvSearch.visibility = View.VISIBLE
        return false
    }

    private fun onSearchOpenClick() {
        binding.layoutSearch.tvSearch.visibility = View.GONE
    }

    /**
     * Tapping anywhere on the search row expands a collapsed search view and hides the label over
     * it.
     */
    private fun onSearchIconClick() {
        if (binding.layoutSearch.searchView.isIconified) {
            binding.layoutSearch.tvSearch.visibility = View.GONE
            binding.layoutSearch.searchView.isIconified = false
        }
    }

    override fun updateRequestCount(studentCount: Int) {
        // A count of 3 fills the formatted join_requests_count string; 0 or a negative count falls
        // back to the plain title.
        if (studentCount > 0) {
            binding.tvJoinRequests.text = getString(R.string.join_requests_count, studentCount)
        } else {
            binding.tvJoinRequests.text = getString(R.string.join_requests)
        }
    }

    override fun onStudentsChanged() {}

    override fun onDestroy() {
        // Stops any pending debounce task and drops callbacks already posted, so no search runs
        // after the activity is destroyed.
        searchTimer.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Shared by replace() in setupStudentsFragment and the lookup in the accept-all dialog, so
         * both must use this value.
         */
        private const val STUDENTS_FRAGMENT_TAG = "STUDENTS_FRAGMENT_TAG"
    }
}
