/*
 * Shows one homework's header and its students' statuses, driving every load through the injected
 * presenter and receiving the results through the HomeworkView callbacks. The search text and
 * status filter live in fields here and are sent with every student fetch. A fetch with clear set
 * to true replaces the adapter's rows, while one with false, started from the scroll listener,
 * appends the next page. Any change to statuses (approving one student, or an OK return from the
 * student picker) reloads both the header and the first page through loadAll. A delete ends the
 * screen with RESULT_OK. The presenter is attached right after injection and detached in
 * onDestroy.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.ButterKnife
import butterknife.Unbinder
import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentDetailModel
import co.valmera.app.data.model.homework.AssignmentStudentModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity
import com.google.android.material.appbar.AppBarLayout
import homework.HomeworkView
import javax.inject.Inject

/**
 * A homework of the tutor's batch: its details, its students with their status (searched, filtered
 * by status, page by page), a student's status change, approving submissions and deleting it.
 * Extras: [PARAM_HOMEWORK_ID] and [PARAM_BATCH_CODE]. Views are bound by the committed
 * HomeworkDetailActivity_ViewBinding.
 */
class HomeworkDetailActivity : BaseActivity(), HomeworkView, HomeworkStatusAdapter.StudentClickListener {

    /**
     * These fields are filled by the bind call in onCreate and read with !! afterwards, so none of
     * them may be touched before setContentView and bind have run.
     */
    @JvmField var toolbar: Toolbar? = null
    @JvmField var btn_edit_status: Button? = null
    @JvmField var tvHomeworkTopic: TextView? = null
    @JvmField var tvHomeworkTutor: TextView? = null
    @JvmField var tvHomeworkDateTime: TextView? = null
    @JvmField var tvHomeworkStatus: TextView? = null
    @JvmField var rlViewDetails: RelativeLayout? = null
    @JvmField var rlHideDetails: RelativeLayout? = null
    @JvmField var ll_notes: LinearLayout? = null
    @JvmField var tv_notes: TextView? = null
    @JvmField var tv_read_more: TextView? = null
    @JvmField var tv_read_less: TextView? = null
    @JvmField var llDetails: LinearLayout? = null
    @JvmField var ll_attachments: LinearLayout? = null
    @JvmField var tv_attachment_heading: TextView? = null
    @JvmField var tv_attachment_view_less: TextView? = null
    @JvmField var tv_attachment_view_more: TextView? = null
    @JvmField var tv_students_heading: TextView? = null
    @JvmField var rv_attachements: RecyclerView? = null
    @JvmField var rv_hw_status: RecyclerView? = null
    @JvmField var appBarLayout: AppBarLayout? = null
    @JvmField var iv_filter: ImageView? = null
    @JvmField var dot_view: View? = null
    @JvmField var tvFilter: TextView? = null
    @JvmField var horizontalView: View? = null
    @JvmField var tvLateSubmission: TextView? = null
    @JvmField var search_view: SearchView? = null
    @JvmField var tv_search: TextView? = null
    @JvmField var rl_head: ConstraintLayout? = null
    @JvmField var ll_no_data: LinearLayout? = null
    @JvmField var layout_search: LinearLayout? = null
    @JvmField var ll_hint: LinearLayout? = null
    @JvmField var ll_edit_status: CardView? = null

    /**
     * Supplied by activityComponent.inject, which must run before onAttach and before any fetch.
     */
    @Inject
    lateinit var presenter: HomeworkDetailPresenter<HomeworkView>

    private var unbinder: Unbinder? = null
    private lateinit var adapter: HomeworkStatusAdapter
    private var homeworkId = 0
    private var batchCode: String? = null
    /**
     * Taken from the loaded details and handed to the student picker; it stays 0 until the details
     * arrive.
     */
    private var totalStudents = 0
    /**
     * The current search and status filter, where null means none. Every student fetch sends both,
     * so a later page keeps the filter that produced page one.
     */
    private var search: String? = null
    private var status: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homework_detail)
        // Binding comes before any view field is used, and injection comes before the presenter is
        // touched.
        unbinder = ButterKnife.bind(this)
        activityComponent.inject(this)
        presenter.onAttach(this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.hw_title)
        // A missing homework id reads as 0.
        homeworkId = intent.getIntExtra(PARAM_HOMEWORK_ID, 0)
        batchCode = intent.getStringExtra(PARAM_BATCH_CODE)

        // The adapter starts empty, and rows arrive only through showStudents.
        adapter = HomeworkStatusAdapter(this, 0, ArrayList(), this)
        rv_hw_status!!.layoutManager = LinearLayoutManager(this)
        rv_hw_status!!.adapter = adapter
        rv_hw_status!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The cast holds because a LinearLayoutManager is set just above. For example,
                // with 20 rows loaded, the last visible index 19 plus one equals the count of 20,
                // so the next page is requested.
                val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // The next page loads once the last row shows, unless a page is on its way or none is left.
                if (last + 1 == adapter.itemCount && !presenter.isLoading() && presenter.hasMoreItems()) {
                    presenter.fetchHomeworkStudents(false, homeworkId, search, status)
                }
            }
        })
        search_view!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the submit to SearchView's default handling, since filtering
            // already happened while typing.
            override fun onQueryTextSubmit(query: String): Boolean = false

            override fun onQueryTextChange(newText: String): Boolean {
                // Blank or whitespace-only text becomes null, so "  " clears the search instead of
                // searching for spaces. Each change restarts from the first page with the current
                // status filter.
                search = newText.trim().ifEmpty { null }
                presenter.fetchHomeworkStudents(true, homeworkId, search, status)
                return true
            }
        })
        loadAll()
    }

    private fun loadAll() {
        // Used at start and after any status change, so the header counts and the student list are
        // reloaded together.
        presenter.fetchHomeworkDetails(homeworkId, batchCode)
        presenter.fetchHomeworkStudents(true, homeworkId, search, status)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        // The shared single-option menu is reused, with its one item retitled as delete.
        menu.findItem(R.id.option_1).setTitle(R.string.hw_delete)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.option_1 -> {
            AlertDialog.Builder(this)
                .setMessage(R.string.hw_delete_confirm)
                .setPositiveButton(R.string.hw_delete) { _, _ -> presenter.deleteHomework(homeworkId) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun showHomeworkDetails(details: AssignmentDetailModel.AssignmentDetail?) {
        // Null details leave the header as it was, and totalStudents keeps its previous value.
        details ?: return
        totalStudents = details.totalStudents
        tvHomeworkTopic!!.text = details.topic
        tvHomeworkTutor!!.text = getString(R.string.hw_by_tutor, details.tutorName)
        tvHomeworkDateTime!!.text = getString(R.string.hw_due_on, details.submissionDate)
        // The string gets the submitted count and then the total, for example 12 and 30.
        tvHomeworkStatus!!.text = getString(R.string.hw_submitted_count, details.submittedStudents, details.totalStudents)
        tv_notes!!.text = details.notes
        // The notes block is hidden when the notes are null or empty.
        ll_notes!!.visibility = if (details.notes.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun onHomeworkDetailsError() {
        // A failed details load hides the whole header block and leaves the student list
        // untouched.
        rl_head!!.visibility = View.GONE
    }

    override fun showStudents(clear: Boolean, data: AssignmentStudentModel.Data) {
        // A null student list counts as an empty page.
        val students = data.students ?: ArrayList()
        if (clear) adapter.replaceItems(students) else adapter.addItems(students)
        // The no-data view depends on the adapter's total, so an empty later page does not show it
        // once earlier rows exist.
        ll_no_data!!.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /** A tap on a student: their homework can be marked approved, optionally telling them by SMS. */
    override fun onStudentSelected(mStudentId: Int) {
        // The checkbox is read when approve is pressed, not when the dialog opens.
        val sendSms = CheckBox(this).apply { setText(R.string.hw_send_sms) }
        AlertDialog.Builder(this)
            .setMessage(R.string.hw_change_status_confirm)
            .setView(sendSms)
            .setPositiveButton(R.string.approve) { _, _ ->
                presenter.changeStatus(arrayListOf(mStudentId), homeworkId, sendSms.isChecked)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onStatusUpdated(sendSms: Boolean) {
        // The toast shows whether an SMS was asked for.
        showToast(if (sendSms) R.string.hw_status_updated_sms else R.string.hw_status_updated)
        loadAll()
    }

    override fun onHomeworkDeleted() {
        showToast(R.string.hw_deleted)
        // RESULT_OK tells a caller that started this screen for a result that the homework is
        // gone.
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun onEditStatusClicked() {
        // Opens the picker in approve mode with the homework id and the student total from the
        // last details load.
        startActivityForResult(Intent(this, SelectHomeworkStudentActivity::class.java)
            .putExtra("EXTRA_IS_APPROVE", true)
            .putExtra("EXTRA_HOMEWORK_ID", homeworkId)
            .putExtra("EXTRA_TOTAL_STUDENTS_COUNT", totalStudents), REQUEST_APPROVE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK return from the picker reloads the screen; a cancel leaves it unchanged.
        if (requestCode == REQUEST_APPROVE && resultCode == Activity.RESULT_OK) loadAll()
    }

    fun onViewDetailsClicked() {
        llDetails!!.visibility = View.VISIBLE
        rlViewDetails!!.visibility = View.GONE
    }

    fun onHideDetailsClicked() {
        llDetails!!.visibility = View.GONE
        rlViewDetails!!.visibility = View.VISIBLE
    }

    fun onReadMoreClicked() {
        // Read more removes the line cap entirely, and read less restores the 3-line cap below.
        tv_notes!!.maxLines = Int.MAX_VALUE
        tv_read_more!!.visibility = View.GONE
        tv_read_less!!.visibility = View.VISIBLE
    }

    fun onReadLessClicked() {
        tv_notes!!.maxLines = 3
        tv_read_less!!.visibility = View.GONE
        tv_read_more!!.visibility = View.VISIBLE
    }

    fun onAttachmentViewMoreClicked() {
        // The attachment list and its two toggle labels switch together, so exactly one label
        // shows at a time.
        rv_attachements!!.visibility = View.VISIBLE
        tv_attachment_view_more!!.visibility = View.GONE
        tv_attachment_view_less!!.visibility = View.VISIBLE
    }

    fun onAttachmentViewLessClicked() {
        rv_attachements!!.visibility = View.GONE
        tv_attachment_view_less!!.visibility = View.GONE
        tv_attachment_view_more!!.visibility = View.VISIBLE
    }

    /** Filters the students by status (all, pending, submitted, approved). */
    fun onStatusClicked() {
        // The labels and hw_status_values arrays are read in parallel by index, so they must keep
        // the same order and length.
        val labels = resources.getStringArray(R.array.hw_status_labels)
        AlertDialog.Builder(this)
            .setItems(labels) { _, which ->
                status = resources.getStringArray(R.array.hw_status_values)[which].ifEmpty { null }
                tvFilter!!.text = labels[which]
                // The dot marks that a status filter is active.
                dot_view!!.visibility = if (status == null) View.GONE else View.VISIBLE
                // A new filter restarts from the first page and keeps the current search text.
                presenter.fetchHomeworkStudents(true, homeworkId, search, status)
            }
            .show()
    }

    fun onSearchClicked() {
        tv_search!!.visibility = View.GONE
        // Opens the search field in place of the hint text that was just hidden.
        search_view!!.isIconified = false
    }

    override fun onDestroy() {
        presenter.onDetach()
        unbinder?.unbind()
        super.onDestroy()
    }

    companion object {
        const val PARAM_HOMEWORK_ID = "PARAM_HOMEWORK_ID"
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        /**
         * The request code that onActivityResult matches for the picker's return.
         */
        private const val REQUEST_APPROVE = 4201
    }
}
