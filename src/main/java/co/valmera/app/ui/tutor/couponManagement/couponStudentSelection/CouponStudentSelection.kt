/*
 * Lets a tutor choose which students a coupon applies to, across four modes read from the intent:
 * create, edit, course edit and read-only coupon details. onCreate attaches the presenter, asks
 * for the first page of students and wires up debounced search, the filter sheet and paging on
 * scroll. Each user step (opening, search, filter, select all, check, uncheck, submit) is appended
 * as an {event, data} object to eventLogger. That ordered log is what gets sent, as
 * appliedFiltersUsers on the coupon model or to updateCourseStudents. Presenter callbacks then
 * update the counts and list, or open CouponDetails once a save succeeds.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import analytics.Analytics
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.genericfilters.GenericFiltersBottomSheet
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import couponselection.CouponStudentSelectionView
import couponselection.Presenter
import couponselection.SelectionModel
import couponselection.StudentAdapter
import databinding.ActivityCouponStudentSelectionBinding
import filters.CouponFilter
import filters.GenericFiltersModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class CouponStudentSelection : BaseActivity(), CouponStudentSelectionView, StudentAdapter.Listener {

    /**
     * Eligible count from the first page of the very first load, which has no search or filters;
     * getMaxSelectable never returns more than this.
     */
    private var totalCount: Int = 0
    /**
     * Stays 0 until the first page arrives, so only that first response sets totalCount.
     */
    private var initLoadCount: Int = 0
    /**
     * Eligible count from the most recent first-page load, which includes the current search and
     * filters.
     */
    private var selectedCount: Int = 0
    private lateinit var binding: ActivityCouponStudentSelectionBinding

    @Inject
    lateinit var presenter: Presenter<CouponStudentSelectionView>

    private var studentAdapter: StudentAdapter? = null
    private var filtersBottomSheet: GenericFiltersBottomSheet? = null
    private var filterList = ArrayList<CouponFilter>()
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null

    /**
     * Filter key to a bracketed server string such as "[a,b]" or "[10,50]"; it is passed with
     * every fetch.
     */
    private var selectedFilters = HashMap<String, String>()
    val gson = Gson()

    private var couponCreateModel: CouponCreateModel? = null
    private var searchText: String? = null
    private var isEditMode: Boolean = false
    /**
     * Set to false only in details mode, and handed to the adapter in setupRecyclerView.
     */
    private var isSelectable: Boolean = true
    private var isCourseEdit: Boolean = false
    private var couponCode: String? = null
    private var isCouponDetailsScreen: Boolean = false
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Ordered log of {event, data} objects; nothing in this class clears it, so it keeps every
     * step taken while the screen is open.
     */
    private val eventLogger = JsonArray()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponStudentSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupDependencies()
        setupToolbar()
        // Runs before the intent extras are read, with searchText null and selectedFilters empty,
        // so the first page is unfiltered.
        loadStudents()
        logScreenOpened()

        setupFilterButton()
        setupSearch()
        setupFilters()


        couponCreateModel =
            gson?.fromJson(intent?.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        isCouponDetailsScreen = intent.getBooleanExtra("COUPON_DETAILS_SCREEN", false)
        if (isEditMode) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
        }

        isCourseEdit = intent.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false)

        // Course edit is checked after edit mode, so its title wins when both flags are set.
        if (isCourseEdit) {
            supportActionBar?.title = getString(R.string.edit_student_list)
            binding.tvHeading.text = getString(R.string.select_student)
            couponCode = intent.getStringExtra("PARAM_COUPON_CODE")

        }

        // Details mode is read-only: it hides the selection, search and submit controls and turns
        // off selection in the adapter.
        if (isCouponDetailsScreen) {
            binding.layoutSelectionHeader.visibility = View.GONE
            binding.tvStudentList.visibility = View.VISIBLE
            binding.tvStudentList.text = getString(R.string.student_list)
            binding.layoutSearchFilter.visibility = View.GONE
            binding.layoutSubmit.visibility = View.GONE
            isSelectable = false
            supportActionBar?.title = getString(R.string.eligible_students)
        }
        // Must run after the mode flags are read, because the adapter takes isSelectable when it
        // is created.
        setupRecyclerView()

        binding.tvSelectAll.setOnClickListener {
            onSelectAllClicked(it)
        }
        binding.btnSubmit.setOnClickListener {
            onSubmitClicked(it)
        }

    }

    private fun loadStudents() {
        presenter.fetchStudents(true, searchText, selectedFilters)
    }

    private fun setupFilterButton() {
        binding.btnFilter.setOnClickListener { onFilterClicked(it) }
    }

    private fun setupRecyclerView() {
        val recyclerView = binding.recyclerView
        studentAdapter = StudentAdapter(this) {
            showStudentInfoSheet()
        }
        studentAdapter?.setSelectable(isSelectable)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = studentAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = recyclerView.adapter?.itemCount

                // Load the next page once the last item is visible
                if (totalItemCount != null && totalItemCount - 1 == lastVisibleItem && !presenter.isLoading() && presenter.hasMore()) {
                    presenter.fetchStudents(false, searchText, selectedFilters)
                }
            }
        })
    }

    private fun setupDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupFilters() {
        filtersBottomSheet = GenericFiltersBottomSheet()
        presenter.loadFilters()
        filtersBottomSheet?.setFilterListener(object : GenericFiltersBottomSheet.FiltersListener {
            override fun onFiltersApplied(filters: ArrayList<CouponFilter>) {
                filterList.clear()
                filterList.addAll(filters)
                // Rebuilds selectedFilters from the applied list, logs it, then reloads from the
                // first page so paging starts again under the new filters.
                updateSelectedMap(filterList)
                logFilterEvent(selectedFilters)
                presenter.fetchStudents(
                    true, searchText, selectedFilters
                )
            }
        })
    }

    private fun setupSearch() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Text typed before this line runs is dropped by the safe call. The 750 ms debounce emits
        // only the last query after a pause, so typing "abc" quickly gives one fetch for "abc".
        // Results arrive on the main thread.
        searchSubject = PublishSubject.create()
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(::onSearchQuery, ::onSearchError)
    }

    private fun onSearchError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * Every settled query, even an empty one, is logged and restarts the list from page one.
     */
    private fun onSearchQuery(query: String) {
        searchText = query
        logEvent("SEARCH", query)
        presenter.fetchStudents(true, searchText, selectedFilters)
    }

    private fun onFilterClicked(view: View) {
        filtersBottomSheet?.setFilters(filterList)
        filtersBottomSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    /**
     * The label text is the toggle state. Selecting all passes the capped count from
     * getMaxSelectable. Deselecting reads the difference before deselectAll runs, so it still sees
     * the adapter's current count.
     */
    fun onSelectAllClicked(view: View) {
        if (binding.tvSelectAll.text.toString().contentEquals(getString(R.string.select_all))) {
            logEvent("SELECT_ALL", "true")
            binding.tvSelectAll.text = getString(R.string.deselect_all)
            studentAdapter?.selectAll()

            val diff = getMaxSelectable()
            studentAdapter?.updateSelectedCount(diff)
        } else {
            logEvent("DESELECT_ALL", "true")
            binding.tvSelectAll.text = getString(R.string.select_all)
            val diff = getSelectionDifference()
            studentAdapter?.updateSelectedCount(diff)
            studentAdapter?.deselectAll()
        }
    }

    /**
     * Absolute gap between the last eligible count and the adapter's selected count; for example,
     * 50 against 30 gives 20.
     */
    private fun getSelectionDifference(): Int {
        val selectedCount = studentAdapter?.getSelectedCount() ?: 0
        return abs(this.selectedCount - selectedCount)
    }

    /**
     * Adds the adapter's count to selectedCount, capped at totalCount; for example, 40 + 15 with a
     * total of 50 returns 50.
     */
    private fun getMaxSelectable(): Int {
        val currentSelectedCount = studentAdapter?.getSelectedCount() ?: 0
        val maxSelectable = selectedCount + currentSelectedCount
        return if (maxSelectable > totalCount) totalCount else maxSelectable
    }

    /**
     * Course edit needs couponCode from the intent; if it is null, nothing is sent. The other path
     * logs SUBMIT inside buildCouponModel.
     */
    fun onSubmitClicked(view: View?) {
        if (isCourseEdit) {
            couponCode?.let {
                logEvent("SUBMIT", "true")
                presenter.updateCourseStudents(eventLogger, it)
            }
        } else {
            presenter.submitCoupon(buildCouponModel(), isEditMode)
        }

    }

    /**
     * Changes the model from the intent in place and returns it, or returns null when there was no
     * bundle. The skip path clears appliedFiltersUsers; otherwise SUBMIT is logged and the whole
     * log is attached.
     */
    fun buildCouponModel(clearFilters: Boolean = false): CouponCreateModel? {
        if (clearFilters) {
            couponCreateModel?.appliedFiltersUsers = null
        } else {
            logEvent("SUBMIT", "true")
            couponCreateModel?.appliedFiltersUsers = eventLogger
        }
        return couponCreateModel
    }

    /**
     * A null response only shows an error. Analytics are tracked only for new coupons, not edits.
     * The details screen gets its code from couponCreateModel, not from the response.
     */
    override fun onCouponCreated(coupon: CouponBaseModel?) {
        if (coupon != null) {
            val properties: HashMap<String, Any> = HashMap()
            coupon.data?.coupon?.code?.let {
                properties["coupon_code"] = it
            }
            properties.put("screen_name", "course")
            if (presenter.isTutor()) {
                properties["tutor_id"] = presenter.getDataManager().getTutorId()
            }
            if (isEditMode) {
                showToast(R.string.coupon_updated_successfully)
            } else {
                showToast(R.string.coupon_created_successfully)
                Analytics.track(
                    "coupon_created",
                    properties,
                    this
                )
            }
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCreateModel?.code.toString())
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } else showToast(R.string.something_went_wrong)
    }
    /**
     * Opens details using the coupon code passed in by the intent for course edit.
     */
    override fun onCouponUpdated(model: CouponBaseModel?) {
        if (model != null) {
            showMessage(getString(R.string.coupon_students_updated_successfully))
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCode)
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } else showToast(R.string.something_went_wrong)
    }
    override fun onItemCountChanged(count: Int) {}

    /**
     * Replaces the local filter list; null or empty server filters leave it empty.
     */
    override fun onGenericFiltersLoaded(genericFiltersModel: GenericFiltersModel) {
        filterList.clear()
        genericFiltersModel.data?.filters?.let {
            if (it.size > 0) {
                filterList.addAll(it)
            }
        }

    }

    override fun onStudentChecked(id: String) {
        logEvent("CHECK", id)
    }

    override fun onStudentUnchecked(id: String) {
        logEvent("UNCHECK", id)
    }

    /**
     * Only the first page updates counts. The very first one sets both counts, and later ones set
     * only selectedCount. For example, 120 eligible at start and 30 after a filter gives
     * totalCount 120 and selectedCount 30. Later pages add their ids through setSelectedIds.
     */
    override fun onStudentsLoaded(
        isFirstPage: Boolean,
        selectionModel: SelectionModel
    ) {
        if (isFirstPage) {
            if (initLoadCount == 0) {
                initLoadCount++
                totalCount = selectionModel.data?.eligibleCount ?: 0
                selectedCount = totalCount
            } else {
                selectedCount = selectionModel.data?.eligibleCount ?: 0
            }

            studentAdapter?.getSelectedCount()
            studentAdapter?.setEligibleIds(selectionModel.data?.eligibleIds)
            // The label goes back to "select all" on each new first page, keeping the toggle in
            // step with the fresh list.
            binding.tvSelectAll.text = getString(R.string.select_all)
            binding.tvHeading.text = getString(R.string.eligible_students)
            if (isCouponDetailsScreen) {
                binding.tvStudentList.text = getString(R.string.student_list_num,totalCount)
            }
        } else {
            studentAdapter?.setSelectedIds(selectionModel.data?.eligibleIds)
        }
    }

    /**
     * Iterates the filterList field rather than its argument, and the two hold the same items
     * here. Multi-select keys become the set's string with spaces removed, such as "[a,b]", in no
     * fixed order. A range is kept only when selectedMax is nonzero and differs from the full
     * range; for example, 0..100 narrowed to 10..50 gives "[10,50]". Any other filter key is
     * removed, so an old value does not stay.
     */
    private fun updateSelectedMap(list: ArrayList<CouponFilter>) {
        for (filter in filterList) {
            if (filter.selectedItems.isNotEmpty()) {
                val keys = HashSet(filter.selectedItems.keys)
                selectedFilters[filter.key] = keys.toString().replace(" ", "")
            } else {
                if (filter.type.equals("range", true)) {
                    if (filter.selectedMax != 0 && (filter.selectedMin != filter.minValue || filter.selectedMax != filter.maxValue)) {
                        selectedFilters[filter.key] = "[" + filter.selectedMin + "," + filter.selectedMax + "]"
                    } else {
                        selectedFilters.remove(filter.key)
                    }
                } else {
                    selectedFilters.remove(filter.key)
                }
            }
        }
    }

    /**
     * Turns the bracketed course, batch and app-download strings back into arrays. It logs one
     * FILTER event whose data is that nested JSON, stored as a string.
     */
    private fun logFilterEvent(map: HashMap<String, String>?) {
        if (map != null) {
            val courses: JsonArray? = parseIdList(map.get("courseId"))
            val batches: JsonArray? = parseIdList(map.get("batchId"))
            var apps: JsonArray? = parseIdList(map.get("appDownloadId"))

            val formParams = JsonObject()
            val additionalData = JsonObject()
            additionalData.addProperty("appDownloads", getDownloadsFlag(apps))
            additionalData.add("courses", courses)
            additionalData.add("batches", batches)
            formParams.addProperty("event", "FILTER")
            formParams.addProperty("data", additionalData.toString())
            eventLogger.add(formParams)
        }
    }

    /**
     * A null value is stored by Gson as JSON null.
     */
    private fun logEvent(eventKey: String, value: String?) {
        val formParams = JsonObject()
        formParams.addProperty("event", eventKey)
        formParams.addProperty("data", value)
        eventLogger.add(formParams)
    }

    /**
     * Each element's toString is quoted JSON, so the substring strips the quotes and the last
     * element wins. Only "2" gives NEW_APP_DOWNLOADS; null or empty input gives APP_DOWNLOADS.
     */
    private fun getDownloadsFlag(apps: JsonArray?): String {
        var downloadParam = "APP_DOWNLOADS"
        apps?.let {
            for (data in apps) {
                downloadParam = data.toString().substring(1, data.toString().length - 1)
            }
        }
        return if ((downloadParam == "2")) {
            "NEW_APP_DOWNLOADS"
        } else {
            "APP_DOWNLOADS"
        }
    }

    /**
     * Removes the first and last characters, the brackets written by updateSelectedMap, then
     * splits on commas, so "[a,b]" becomes ["a","b"]. Null or empty input returns an empty array,
     * not null.
     */
    private fun parseIdList(ids: String?): JsonArray? {
        val formParams = JsonArray()
        if (!ids.isNullOrEmpty()) {
            val values = ids.substring(1, ids.length - 1)
            val list: Array<String> = values.split(",").toTypedArray()

            for (i in list.indices) {
                formParams.add(list[i])
            }
        }
        return formParams

    }

    /**
     * The skip option appears only while creating or editing a coupon, not in course edit or
     * details mode.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        val skip = menu?.findItem(R.id.option_1)
        skip?.isVisible = !isCourseEdit && !isCouponDetailsScreen

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val skip = menu.findItem(R.id.option_1)
        skip?.title = getString(R.string.skip)
        return true
    }

    /**
     * Disposing the search stream stops a debounced query from reaching a detached presenter after
     * the screen closes.
     */
    override fun onDestroy() {
        presenter.onDetach()
        if (searchDisposable?.isDisposed == false) searchDisposable?.dispose()
        super.onDestroy()

    }

    /**
     * A new sheet is built on every tap and kept in the field, so the cancel button dismisses the
     * latest one. Its contents come from the adapter's getters.
     */
    private fun showStudentInfoSheet() {

        bottomSheetDialog = BottomSheetDialog(this)
        val layout = layoutInflater.inflate(R.layout.coupon_about_student, null)
        bottomSheetDialog?.setContentView(layout)
        val cancel = layout.findViewById<Button>(R.id.cancel)!!
        val studentName = layout.findViewById<TextView>(R.id.studentName)!!
        val courseNames = layout.findViewById<TextView>(R.id.courses)!!
        val batchNames = layout.findViewById<TextView>(R.id.batches)!!
        studentName.text = studentAdapter?.getNameText()
        courseNames.text = joinNames(studentAdapter?.getCourseNames())
        batchNames.text = joinNames(studentAdapter?.getBatchNames())
        cancel.setOnClickListener { onSheetCancelClicked(it) }
        bottomSheetDialog?.show()
    }

    /**
     * Joins with ", "; for example, [a, b, c] appends a and b each followed by a comma, then c,
     * giving "a, b, c". A null or empty list gives "" and one item is returned as is.
     */
    private fun joinNames(list: ArrayList<String>?): String {
        var name = ""
        if (list != null) {
            if (list.size == 0) {
                return name
            } else if (list.size == 1) {
                name = list[0] ?: ""
                return name
            }
            if (list.size >= 2) {
                var i = 0
                val end = list.size - 2
                if (end >= i) {
                    while (true) {
                        name += list[i]
                        name += ", "

                        val current = i++
                        if (current == end) {
                            break
                        }
                    }
                }
                name += list[list.size - 1]
            }
        }
        return name
    }

    private fun onSheetCancelClicked(view: View?) {
        bottomSheetDialog?.dismiss()
    }

    /**
     * Opens the log with a baseline FILTER event that has the default download flag and no courses
     * or batches.
     */
    private fun logScreenOpened() {
        val formParams = JsonObject()
        val additionalData = JsonObject()
        additionalData.addProperty("appDownloads", getDownloadsFlag(null))
        formParams.addProperty("event", "FILTER")
        formParams.addProperty("data", additionalData.toString())
        eventLogger.add(formParams)
    }

    /**
     * The toolbar up arrow acts as back, and option_1 is the skip action shown by
     * onPrepareOptionsMenu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.option_1 -> {
                showSkipDialog()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The dialog can't be cancelled from outside, so the user must pick a button. The positive
     * button only closes it so selection can go on; the negative one submits without students.
     */
    private fun showSkipDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.coupon_skip_students))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.select_student_caps)) { dialog, which ->
                dismissDialog(dialog, which)
            }
            .setNegativeButton(getString(R.string.skip_anyway)) { dialog, which ->
                onSkipAnywayClicked(dialog, which)
            }
            .create()
        if (!alertDialog.isShowing) alertDialog.show()
    }

    /**
     * Submits with appliedFiltersUsers cleared and keeps the current edit mode.
     */
    private fun onSkipAnywayClicked(dialog: DialogInterface?, which: Int) {
        presenter.submitCoupon(buildCouponModel(true), isEditMode)
        dialog?.dismiss()
    }

    private fun dismissDialog(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
