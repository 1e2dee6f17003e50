/*
 * Lets a tutor pick students, either from a batch when assigning homework or from a homework's
 * students when approving work. Intent extras choose the mode: with EXTRA_IS_APPROVE the screen
 * fetches homework students and confirms through a bottom sheet, otherwise it fetches batch
 * students and returns the choice as the activity result. The selection is held as an all-selected
 * flag plus lists of selected and unselected ids. These are seeded from the intent into
 * SelectStudentAdapter and copied back from it when Done is pressed. The presenter delivers pages
 * through onStudentListLoaded or onStudentDetailsLoaded: a refresh replaces the list and later
 * pages append to it, driven by scrolling to the end or by debounced search text.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.ActivitySelectHomeworkStudentBinding
import ic.HomeworkStudentPresenter
import ic.HomeworkStudentView
import ic.SelectStudentAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class SelectHomeworkStudentActivity : BaseActivity(), HomeworkStudentView {

    /**
     * Tracks the select-all state the adapter reports through SelectAllListener, and picks the
     * "select all" or "unselect all" text for the menu item and label.
     */
    private var isSelectAllChecked = false
    /**
     * totalStudentsCount comes from the intent and feeds selectedCount and the dialog's assigned
     * figure; totalStudents below is taken from each server response in approve mode and feeds
     * approvedCount.
     */
    private var totalStudentsCount = 0
    private var totalStudents = 0
    private var isApprove = false
    private var approveDialog: BottomSheetDialog? = null
    private var tvSubmittedBy: TextView? = null
    private var tvApproved: TextView? = null

    private lateinit var binding: ActivitySelectHomeworkStudentBinding

    @Inject
    lateinit var presenter: HomeworkStudentPresenter<HomeworkStudentView>

    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private var adapter: SelectStudentAdapter? = null
    private var batchCode: String? = null
    /**
     * When true every student counts as chosen except the ids in unselectedItems; when false only
     * the ids in selectedItems count.
     */
    private var isAllSelected = false
    private var homeworkId: Int = -1
    /**
     * Both id lists are seeded from the intent, overwritten from the adapter in onDoneClicked,
     * then returned to the caller or passed to approveStudents.
     */
    private val selectedItems = ArrayList<Int>()
    private val unselectedItems = ArrayList<Int>()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectHomeworkStudentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Injection and attaching the view must come before any presenter call below.
        injectDependencies()
        setupToolbar()

        if (intent.hasExtra("EXTRA_BATCH_CODE")) {
            batchCode = intent.getStringExtra("EXTRA_BATCH_CODE")
        } else if (intent.hasExtra("EXTRA_HOMEWORK_ID")) {
            homeworkId = intent.getIntExtra("EXTRA_HOMEWORK_ID", -1)
        } else {
            finish()
        }

        if (intent.hasExtra("EXTRA_IS_ALL_SELECTED")) {
            isAllSelected = intent.getBooleanExtra("EXTRA_IS_ALL_SELECTED", false)
        }

        if (intent.hasExtra("EXTRA_SELECTED_ITEMS")) {
            // getIntegerArrayListExtra may return null, so an empty list stands in and addAll
            // never receives null.
            val selectedItemsList = intent.getIntegerArrayListExtra("EXTRA_SELECTED_ITEMS")
                ?: arrayListOf()
            selectedItems.addAll(selectedItemsList)
        }

        if (intent.hasExtra("EXTRA_UNSELECTED_ITEMS")) {
            val unselectedItemsList =
                intent.getIntegerArrayListExtra("EXTRA_UNSELECTED_ITEMS") ?: arrayListOf()
            unselectedItems.addAll(unselectedItemsList)
        }

        if (intent.hasExtra("EXTRA_TOTAL_STUDENTS_COUNT")) {
            totalStudentsCount = intent.getIntExtra("EXTRA_TOTAL_STUDENTS_COUNT", 0)
        }

        if (intent.hasExtra("EXTRA_IS_APPROVE")) {
            isApprove = intent.getBooleanExtra("EXTRA_IS_APPROVE", false)
        }

        // Tapping anywhere on the container, not just the icon, expands the search field and hides
        // the placeholder label.
        binding.searchLayout.searchContainer.setOnClickListener {
            if (binding.searchLayout.searchView.isIconified) {
                binding.searchLayout.searchLabel.visibility = View.GONE
                binding.searchLayout.searchView.isIconified = false
            }
        }

        // setupRecyclerView must run after the extras are read, because it copies selectedItems,
        // unselectedItems and isAllSelected into the new adapter.
        setupSearch()
        setupRecyclerView()

        binding.btnDone.setOnClickListener {
            onDoneClicked()
        }

        // Approve mode uses the in-layout select-all row instead of the menu item, which
        // onCreateOptionsMenu hides; the first page is then requested with refresh on and no
        // query.
        if (isApprove) {
            binding.selectAllLayout.visibility = View.VISIBLE
            binding.tvSelectAll.setOnClickListener {
                toggleSelectAll()
            }
            setupApproveDialog()
            binding.tvStudentsCount.text = getString(R.string.students_count, totalStudentsCount)
            binding.btnDone.text = getString(R.string.approve)
            presenter.fetchHomeworkStudents(homeworkId, true, null)
        } else {
            presenter.fetchBatchStudents(batchCode!!, true, null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val selectAll = menu.findItem(R.id.option_1)
        if (isApprove) {
            selectAll.isVisible = false
        }
        // invalidateOptionsMenu in the select-all listener re-runs this method, so the title
        // always follows isSelectAllChecked.
        selectAll?.title = if (isSelectAllChecked) getString(R.string.unselect_all_caps) else getString(R.string.select_all_caps)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                toggleSelectAll()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    fun setupRecyclerView() {
        adapter = SelectStudentAdapter(ArrayList())

        // Keeps isSelectAllChecked, the menu title and the in-layout label in step whenever the
        // adapter's select-all state changes.
        adapter?.setSelectAllListener(object : SelectStudentAdapter.SelectAllListener {
            override fun onSelectAllChanged(selectAll: Boolean) {
                isSelectAllChecked = selectAll
                invalidateOptionsMenu()
                binding.tvSelectAll.text = getString(if (selectAll) R.string.unselect_all_caps else R.string.select_all_caps)
            }
        })

        // Ids are added straight into the collections the adapter returns, so the adapter starts
        // with the caller's earlier choice.
        for (i in selectedItems) {
            adapter?.getSelectedIds()?.add(i)
        }

        for (i in unselectedItems) {
            adapter?.getUnselectedIds()?.add(i)
        }
        adapter?.setAllSelected(isAllSelected)
        binding.recyclerView.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    // Load the next page once the last item becomes visible
                    if (recyclerView.adapter != null && lastVisibleItemPosition + 1 == recyclerView.adapter!!.itemCount) {
                        if (!presenter.isLoading() && presenter.hasMoreData()) {
                            if (isApprove) {
                                presenter.fetchHomeworkStudents(homeworkId, false, binding.searchLayout.searchView.query?.toString())
                            } else {
                                // Batch and homework pages are fetched with the current query so
                                // they stay filtered.
                                val searchQuery = binding.searchLayout.searchView.query
                                presenter.fetchBatchStudents(batchCode!!, false, searchQuery?.toString())
                            }
                        }
                    }
                }
            })
        }
    }

    fun setupSearch() {
        // search_plate is the SearchView's own edit frame; its background is set to white.
        val searchEditFrame = binding.searchLayout.searchView.findViewById<View>(R.id.search_plate)!!
        searchEditFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        binding.searchLayout.searchView.setOnSearchClickListener {
            binding.searchLayout.searchLabel.visibility = View.GONE
        }

        // Returning false lets SearchView carry on with its default collapse after the label is
        // shown again.
        binding.searchLayout.searchView.setOnCloseListener {
            binding.searchLayout.searchLabel.visibility = View.VISIBLE
            false
        }

        binding.searchLayout.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing extra; all searching is driven by text changes through the
            // subject.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // searchSubject is assigned further down; the safe call drops any change delivered
                // before that.
                searchSubject?.onNext(newText.trim())
                return true
            }
        })

        searchSubject = PublishSubject.create<String>()
        // debounce waits for 750 ms without new text, so typing "ann" quickly sends one query,
        // "ann", not three. Each emitted query refetches page one with refresh on, and an empty
        // string after trimming brings back the unfiltered list.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                Consumer<String> {
                    if (isApprove) {
                        presenter.fetchHomeworkStudents(homeworkId, true, it)
                    } else {
                        presenter.fetchBatchStudents(batchCode!!, true, it)
                    }
                },
                Consumer<Throwable> {
                    it.printStackTrace()
                }
            )
    }

    override fun onDestroy() {
        // The presenter is detached before the superclass tears down the activity.
        presenter.onDetach()
        super.onDestroy()
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.text_select_student))
    }

    /**
     * Called by the presenter once approveStudents succeeds; it closes the screen with RESULT_OK
     * and no data.
     */
    override fun onSubmitSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onStudentListLoaded(
        isRefresh: Boolean,
        studentBaseModelList: ArrayList<StudentBaseModel>
    ) {
        // Search mode is set whenever the query is non-empty, so toggleSelectAll affects only the
        // adapter and not isAllSelected.
        adapter?.setSearchMode(!TextUtils.isEmpty(binding.searchLayout.searchView.query))
        // A refresh replaces the rows and shows the empty view when the page has no students;
        // later pages are only appended.
        if (isRefresh) {
            if (studentBaseModelList.size == 0) {
                binding.emptyView.visibility = View.VISIBLE
                binding.contentLayout.visibility = View.GONE
            } else {
                binding.emptyView.visibility = View.GONE
                binding.contentLayout.visibility = View.VISIBLE
            }
            adapter?.updateList(studentBaseModelList)
            adapter?.refreshSelection()
        } else {
            adapter?.addList(studentBaseModelList)
        }
    }

    /**
     * A null model or student list leaves the screen unchanged; otherwise totalStudents is updated
     * from every page, including appended ones.
     */
    override fun onStudentDetailsLoaded(isRefresh: Boolean, model: AssignmentStudentDetailsModel?) {
        adapter?.setSearchMode(!TextUtils.isEmpty(binding.searchLayout.searchView.query))

        model?.let {
            totalStudents = it.totalStudents
            binding.tvStudentsCount.text = getString(R.string.students_count, totalStudents)

            val studentBaseModelList = it.students

            studentBaseModelList?.let { newList ->
                if (isRefresh) {
                    if (newList.size == 0) {
                        binding.emptyView.visibility = View.VISIBLE
                        binding.contentLayout.visibility = View.GONE
                    } else {
                        binding.emptyView.visibility = View.GONE
                        binding.contentLayout.visibility = View.VISIBLE
                    }
                    adapter?.updateList(newList)
                    adapter?.refreshSelection()
                } else {
                    adapter?.addList(newList)
                }
            }
        }
    }

    fun onDoneClicked() {
        // With nothing picked and all-selected off, the user only sees a toast. When all-selected
        // is on, an empty selected list is acceptable.
        if (!isAllSelected && adapter?.getSelectedIds()?.isEmpty() == true) {
            showToast(R.string.please_select_student)
        } else {
            val intent = Intent()

            // The adapter's current ids replace the local lists so that the counts, the returned
            // extras and the dialog's apply button all use the latest choice.
            selectedItems.clear()
            adapter?.getSelectedIds()?.map {
                selectedItems.add(it)
            }
            unselectedItems.clear()
            adapter?.getUnselectedIds()?.map {
                unselectedItems.add(it)
            }

            if (isApprove) {
                val approvedCount = approvedCount()
                tvSubmittedBy?.text = totalStudents.toString()
                tvApproved?.text = approvedCount.toString()
                // In approve mode Done only opens the summary sheet; the request is sent from the
                // sheet's apply button.
                approveDialog?.show()
            } else {
                val selectedCount = selectedCount()
                if (selectedCount > 0) {
                    // The keys match the ones read in onCreate, so the caller can reopen this
                    // screen with the same selection.
                    intent.putExtra("EXTRA_IS_ALL_SELECTED", isAllSelected)
                    intent.putExtra("EXTRA_SELECTED_ITEMS", selectedItems)
                    intent.putExtra("EXTRA_UNSELECTED_ITEMS", unselectedItems)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    showToast(R.string.please_select_student)
                }
            }
        }
    }

    /**
     * Text is picked from isSelectAllChecked, while the adapter is passed the requested selectAll
     * value.
     */
    @SuppressLint("SetTextI18n")
    fun updateSelectAllUi(selectAll:Boolean) {
        if (isSelectAllChecked) {
            binding.toolbar.menu.findItem(R.id.option_1).title = getString(R.string.unselect_all_caps)
            binding.tvSelectAll.text = getString(R.string.unselect_all_caps)
        } else {
            binding.toolbar.menu.findItem(R.id.option_1).title = getString(R.string.select_all_caps)
            binding.tvSelectAll.text = getString(R.string.select_all_caps)
        }
        adapter?.selectAll(selectAll)

    }

    /**
     * In search mode only the adapter's selection is toggled and isAllSelected is left alone;
     * otherwise isAllSelected becomes the opposite of the current checked state.
     */
    fun toggleSelectAll() {
        if (adapter?.isSearchMode() == true) {
            adapter?.selectAll(!isSelectAllChecked)
        } else {
            isAllSelected = !isSelectAllChecked
            updateSelectAllUi(isAllSelected)
        }
    }

    /**
     * Uses the server's totalStudents. Example: all selected, 30 students and 4 unselected gives
     * 26; without all-selected the result is the number of selected ids.
     */
    fun approvedCount():Int{
        return  if (isAllSelected) {
            if (unselectedItems.size>0) {
                totalStudents - unselectedItems.size
            } else
                totalStudents
        } else {
            selectedItems.size
        }
    }

    /**
     * Same rule as approvedCount but based on totalStudentsCount from the intent. Example: 25
     * students with 3 unselected gives 22; if all 25 are picked one by one, the result is 25.
     */
    fun selectedCount():Int{
        return if (isAllSelected) {
            if (unselectedItems.size>0) {
                totalStudentsCount - unselectedItems.size
            } else {
                totalStudentsCount
            }
        } else {
            if (selectedItems.size == totalStudentsCount) totalStudentsCount else selectedItems.size
        }
    }
    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * The sheet is built once, in approve mode; the assigned figure is fixed here, while the
     * submitted and approved figures are filled in by onDoneClicked before each show.
     */
    fun setupApproveDialog() {
        approveDialog = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.layout_assignment_status_bottom_sheet, null)
        val tvAssigned = dialogView.findViewById<TextView>(R.id.tv_assigned)!!
        tvSubmittedBy = dialogView.findViewById<TextView>(R.id.tv_submittedBy)
        tvApproved = dialogView.findViewById<TextView>(R.id.tv_approved)
        val checkboxSendSms = dialogView.findViewById<CheckBox>(R.id.cb_send_sms)!!
        val applyBtn = dialogView.findViewById<Button>(R.id.btn_apply)!!
        tvAssigned.text = totalStudentsCount.toString()
        approveDialog?.setContentView(dialogView)

        // Sends the id lists as copied at the last Done press, plus the SMS checkbox as 1 or 0;
        // success comes back through onSubmitSuccess.
        applyBtn.setOnClickListener {
            approveDialog?.dismiss()
            presenter.approveStudents(
                homeworkId,
                selectedItems,
                unselectedItems,
                isAllSelected,
                if (checkboxSendSms.isChecked) 1 else 0
            )
        }
    }
}
