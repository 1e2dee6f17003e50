/*
 * Shows the user's offline-downloaded courses in a two-column grid with debounced search, a
 * storage summary sheet and a network error screen. onCreate checks whether the cached data has
 * expired and whether the device is online. From that it either builds the list at once, shows the
 * error layout, or first probes the server by loading a small image through Glide. A successful
 * probe builds the list and loads downloads. A timeout, unknown-host or connect failure shows the
 * error state instead. The injected presenter reports back through the view callbacks, and the
 * flags cacheExpired and networkCheckPending decide whether onResume reloads.
 */
package co.valmera.app.ui.common.offline.download

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import b8.CourseAdapter
import b8.OfflineDownloadPresenter
import b8.OfflineDownloadView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import config.AppConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.toVisibility
import databinding.DialogStorageBinding
import databinding.ActivityOfflineDownloadBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import helpers.ActivityUtils
import analytics.Analytics
import v4.CourseData
import v4.DownloadedCourse
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class OfflineDownloadActivity : BaseActivity(), OfflineDownloadView {

    /**
     * Set by injectDependencies in onCreate, which must run before the cache-expiry check reads
     * the presenter's cache settings.
     */
    @Inject
    lateinit var presenter: OfflineDownloadPresenter<OfflineDownloadView>
    private var courseAdapter: CourseAdapter? = null
    private lateinit var binding: ActivityOfflineDownloadBinding
    /**
     * Stays null until setupSearch runs, so text typed before then reaches no filter.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private lateinit var offlineManager: OfflineManager
    /**
     * Set only when the probe fails with a timeout, unknown host or connect error, and passed to
     * retryLoad so the presenter can tell that case apart.
     */
    private var networkTimeout = false
    private lateinit var searchContainer: ConstraintLayout
    private lateinit var searchInput: AppCompatEditText
    /**
     * Assigned only in onCreate, so once true, onResume keeps skipping loads for the life of this
     * activity.
     */
    private var cacheExpired = false
    /**
     * True only while the probe started from onCreate is in flight; both probe callbacks clear it.
     */
    private var networkCheckPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setupToolbar, which reads binding.toolbar.
        binding = ActivityOfflineDownloadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        injectDependencies()
        offlineManager = (application as ValmeraApplication).getOfflineManager()
        // An expiry of 0 or less means the cache never expires; for example, with cacheExpiryMs
        // 86400000 and lastSyncTime 90000000 ms ago, the difference exceeds the limit and
        // cacheExpired is true.
        cacheExpired = presenter.getCacheSettings().cacheExpiryMs > 0 &&
                System.currentTimeMillis() - presenter.getCacheSettings().lastSyncTime > presenter.getCacheSettings().cacheExpiryMs

        searchContainer = findViewById(R.id.layout_search_container)
        searchInput = findViewById(R.id.et_search)
        // The search bar stays hidden until onItemsFetched receives a non-empty list.
        searchContainer.visibility = View.GONE
        // Show appropriate content based on cache expiry and network availability
        when {
            // A fresh cache builds the list here, and onResume then loads it; an expired cache
            // while offline shows only the error layout and builds no adapter.
            !cacheExpired -> setupCourseList()
            !isNetworkConnected() -> showErrorState()
            else -> {
                networkCheckPending = true
                checkNetworkConnection()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK result triggers a reload; cancelled results leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            fetchDownloads()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.storage).uppercase()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        searchDisposable?.dispose()
        setResult(Activity.RESULT_OK)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.option_1) {
            showStorageSheet()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Skip loading while a network check is pending or the cache has expired
        if (!networkCheckPending && !cacheExpired) {
            // With neither flag set, every resume reloads, including the first one right after
            // onCreate.
            presenter.loadDownloads()
        }
    }

    private fun setupSearch() {
        searchInput.hint = getString(R.string.search_courses)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Hides the placeholder hint as soon as the user starts editing.
                binding.searchHint.visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Leading and trailing spaces are dropped before filtering, so "  math " filters
                // as "math".
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        searchSubject = PublishSubject.create()
        // Typing "ma" and then "mat" within 750 ms emits only "mat"; filtering runs on the main
        // thread because the adapter's filter updates the list.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { query ->
                    if (query == "") courseAdapter?.filter?.filter("")
                    else courseAdapter?.filter?.filter(query)
                },
                { it.printStackTrace() }
            )
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.offline_downloads)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onItemsFetched(list: ArrayList<CourseData>) {
        // An empty list hides the content, search, header and refresh views and shows the empty
        // state; a non-empty list does the reverse.
        binding.rlContent.visibility = list.isNotEmpty().toVisibility()
        binding.emptyState.visibility = list.isNotEmpty().not().toVisibility()
        searchContainer.visibility = list.isNotEmpty().toVisibility()
        binding.header.headerTitle.visibility = list.isNotEmpty().toVisibility()
        courseAdapter?.setData(list)
        supportActionBar?.also { ab ->
            val fileCount = list.sumOf { it.fileCount }
            ab.title =
                String.format(getString(R.string.my_downloads_with_size), fileCount)
        }
        binding.swipeRefresh.visibility = list.isNotEmpty().toVisibility()
    }

    private fun showStorageSheet() {
        val sheet = BottomSheetDialog(this)
        val dialogBinding = DialogStorageBinding.inflate(layoutInflater)
        dialogBinding.tvStorageUsed.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_storage,0,0,0)
        dialogBinding.tvStorageAvailable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_storage_unused,0,0,0)
        try {
            // Multiplying by 100 before dividing turns the used share into a percentage, for
            // example 2 GB used of 8 GB gives 25.
            dialogBinding.pbStorage.progress =
                ((application as ValmeraApplication).usedStorage * 100 / ActivityUtils.getTotalStorage()).toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            sheet.dismiss()
        }
        dialogBinding.tvStorageUsed.text = String.format(getString(R.string.storage_used),ActivityUtils.formatSize((application as ValmeraApplication).usedStorage))
        // The available figure is total storage minus what the app has used.
        dialogBinding.tvStorageAvailable.text = String.format(getString(R.string.available_storage),ActivityUtils.formatSize(ActivityUtils.getTotalStorage() - (application as ValmeraApplication).usedStorage))
        dialogBinding.tvStorageLimit.text = String.format(getString(R.string.you_can_download_content_upto),ActivityUtils.formatSize(ActivityUtils.getTotalStorage()))
        dialogBinding.btnOk.setOnClickListener { sheet.dismiss() }
        dialogBinding.btnCancel.setOnClickListener { sheet.dismiss() }
        sheet.setContentView(dialogBinding.root)
        sheet.show()
    }

    private fun fetchDownloads() = presenter.loadDownloads()

    override fun showLoading() {
        // Shows the pull-to-refresh spinner as the loading indicator.
        if (binding.swipeRefresh != null) {
            binding.swipeRefresh.isRefreshing = true
        }
    }

    /**
     * Leaves the error layout for the list view, building the adapter and search before loading so
     * that results have an adapter to fill.
     */
    override fun onNoData() {
        binding.swipeRefresh.visibility = View.VISIBLE
        binding.errorLayout.root.visibility = View.GONE
        setupCourseList() // Initialize adapter and search
        presenter.loadDownloads() // Now load downloads
    }

    override fun onFilteredListFetched(list: ArrayList<DownloadedCourse>, courseName: String?) {
        // Checks the courses in order; the first one whose expiry time has passed shows a snackbar
        // and returns without opening the files screen.
        for (course in list) {
            val expiryDate = course.expiryDateCourse
            // A null or zero expiry means the course never expires.
            if (expiryDate.isNotNull() && expiryDate > 0) {
                if (expiryDate.toLong() < System.currentTimeMillis()) {
                    val snackBar = Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.this_course_has_expired),
                        Snackbar.LENGTH_SHORT
                    )
                    val tv =
                        snackBar.view.findViewById<View>(R.id.snackbar_text) as? TextView
                    // Forces the snackbar message text to white.
                    tv?.setTextColor(ContextCompat.getColor(this, R.color.white))
                    snackBar.setAction(
                        getString(R.string.okay),
                        object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                // Tapping the snackbar action tells the presenter that this
                                // course's expiry has been seen.
                                presenter.acknowledgeExpiry(course.courseId)
                            }
                        })
                    snackBar.show()
                    return
                }
            }
        }
        // The course name extra is added only when the name is non-null.
        startActivity(
            Intent(this, OfflineDownloadFilesActivity::class.java).also { i ->
                courseName?.also { i.putExtra("PARAM_COURSE_NAME", it) }
            })
    }

    /**
     * Intentionally empty: this screen reacts to onItemsFetched and onFilteredListFetched instead.
     */
    override fun onListFetched(list: ArrayList<DownloadedCourse>) {}

    override fun hideLoading() {
        if (binding.swipeRefresh != null) {
            binding.swipeRefresh.isRefreshing = false
        }
    }

    private fun checkNetworkConnection() {
        println("loadTestImage")
        showLoading()
        // Loading this small image from the base URL serves as a connectivity check; a load that
        // takes longer than 3000 ms counts as failed.
        Glide.with(this)
            .load(AppConfig.getBaseUrl() + "v1/app/net-check.png")
            .timeout(3000)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    println("onResourceReady()")
                    // Moves to the main dispatcher before touching views.
                    CoroutineScope(Dispatchers.Main).launch {
                        hideLoading()
                        setupCourseList() // Initialize adapter and search when network is available
                        // Loads only when this probe was started from onCreate, then clears the
                        // flag so later events do not load again.
                        if (networkCheckPending) {
                            presenter.loadDownloads()
                        }
                        networkCheckPending = false
                    }
                    // Returning true tells Glide the listener has handled the resource itself.
                    return true
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    println("onLoadFailed()")
                    CoroutineScope(Dispatchers.Main).launch {
                        hideLoading()
                        // Only the first cause is inspected; other failure types just stop the
                        // spinner and show neither the list nor the error state.
                        if ((e?.causes?.size).isGreaterThan(0)) {
                            if (e?.causes != null && (e.causes[0] is SocketTimeoutException || e.causes[0] is UnknownHostException || e.causes[0] is ConnectException)) {
                                println("GlideError: SocketTimeoutException")
                                networkTimeout = true
                                showErrorState()
                            }
                        }
                    }
                    // Cleared right away rather than inside the coroutine, so onResume can load
                    // again even when the error state was not shown.
                    networkCheckPending = false
                    // Returning false lets Glide carry on with its default failure handling.
                    return false
                }
            })
            .submit()
    }

    private fun showErrorState() {
        binding.swipeRefresh.visibility = View.GONE
        binding.errorLayout.root.visibility = View.VISIBLE
        // Retry checks connectivity locally first and hands the offline manager and timeout flag
        // to the presenter only when online.
        binding.errorLayout.btnRetry.setOnClickListener {
            //track retry click
            Analytics.trackEvent("offline_downloads_internet_error_state", HashMap(), this)
            if (isNetworkConnected()) {
                presenter.retryLoad(offlineManager, networkTimeout)
            } else {
                showMessage(getString(R.string.network_connection_failed))
            }
        }
        // Close finishes every activity in this task, not just this screen.
        binding.errorLayout.btnClose.setOnClickListener { finishAffinity() }
    }

    private fun setupCourseList() {
        setupSearch()
        // The adapter starts with two empty lists and is filled later through setData in
        // onItemsFetched.
        courseAdapter = CourseAdapter(this, ArrayList(), ArrayList(), object : CourseAdapter.Listener {
            override fun onItemCountChanged(items: Int) {
                // Zero items, for example after a search that matches nothing, shows the empty
                // layout and hides the refresh container.
                binding.emptyLayout.root.visibility = (items <= 0).toVisibility()
                binding.swipeRefresh.visibility = (items > 0).toVisibility()
            }

            override fun onCourseClicked(courseData: CourseData) {
                presenter.openCourse(courseData.id, courseData.name)
            }
        })
        binding.rvCourses.layoutManager = GridLayoutManager(this, 2)
        binding.rvCourses.adapter = courseAdapter
        binding.swipeRefresh.setOnRefreshListener {
            hideKeyboard()
            // Clearing the text also sends an empty query through the watcher, resetting the
            // filter after the debounce.
            searchInput.text?.clear()
            fetchDownloads()
            // Stops the spinner at once, without waiting for the load to finish.
            binding.swipeRefresh.isRefreshing = false
        }
    }

    private fun injectDependencies() {
        // Injection must come before attachView, because the presenter property is unset until
        // then.
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Intentionally empty: this screen reloads through onResume, swipe refresh and activity
     * results instead.
     */
    override fun refreshContent() {}
}
