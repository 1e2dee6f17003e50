/*
 * Shows the user's offline downloads, optionally limited to one course named in the launching
 * intent, as a searchable and sortable list. onCreate wires the injected presenter, a debounced
 * search stream, the adapter callbacks and a socket event bus. The presenter answers through the
 * DownloadFilesView callbacks, chiefly onListFetched, which refills the id-keyed maps and the
 * adapter. Adapter callbacks send each item to the video player, PDF viewer, file opener, offline
 * playback or a removal dialog, depending on its type and download status. After each fetch a
 * background pass collects downloaded DRM items that need a licence sync and offers a snackbar to
 * sync them through the presenter.
 */
package co.valmera.app.ui.common.offline.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.FileUtils
import utils.ViewUtils
import v4.Content
import v4.ContentFolder
import co.valmera.app.ui.common.offline.player.OfflinePlayerHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import databinding.ActivityOfflineDownloadFilesBinding
import databinding.BottomSheetSortBinding
import dialogs.ConfirmDialog
import listeners.ConfirmDialogListener
import downloads.DownloadFilesAdapter
import downloads.DownloadFilesPresenter
import downloads.DownloadFilesView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Acts as both the presenter's view and an OfflineManager listener, so fetch results and UI
 * updates come back into this activity.
 */
class OfflineDownloadFilesActivity : BaseActivity(), DownloadFilesView, OfflineManager.OfflineListener {

    @Inject
    lateinit var presenter: DownloadFilesPresenter<DownloadFilesView>

    private lateinit var binding: ActivityOfflineDownloadFilesBinding
    private lateinit var adapter: DownloadFilesAdapter
    /**
     * Created in setupSearch after the TextWatcher is registered; onNext is null-safe, so
     * keystrokes before that are dropped.
     */
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Stays null unless the intent carries PARAM_COURSE_NAME, and is passed to every fetch and
     * delete call on the presenter.
     */
    private var courseName: String? = null
    /**
     * Holds the radio button id chosen when the sort sheet's apply button was last pressed.
     */
    private var checkedSortId = 0
    private var disposables: CompositeDisposable? = null
    private var searchDisposable: Disposable? = null
    private var offlineManager: OfflineManager? = null
    private var downloadManager: DownloadManager? = null
    /**
     * Filled from each fetched list and keyed by content id, so an item whose id repeats replaces
     * the earlier one.
     */
    private val contentsById = HashMap<String, Content>()
    /**
     * Holds the id and path of downloaded DRM items whose licence needs syncing. It is refilled on
     * the IO thread and then read on the main thread.
     */
    private val pathsById = HashMap<String, String>()

    companion object {
    }

    /**
     * The order matters: setupPresenter sets courseName and injects the presenter before the first
     * fetch below, and the adapter must exist before the socket events and fetch results can reach
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOfflineDownloadFilesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        setupPresenter()
        setupSearch()
        offlineManager = (application as ValmeraApplication).getOfflineManager()
        downloadManager = (application as ValmeraApplication).getDownloadManager()
        disposables = CompositeDisposable()
        adapter =
            DownloadFilesAdapter(ArrayList(), ArrayList(), object : DownloadFilesAdapter.Listener {
                // Toggles between the empty state and the list whenever the adapter reports a new
                // item count, for example after filtering.
                override fun onItemCountChanged(size: Int) {
                    binding.emptyLayout.root.visibility = ViewUtils.toVisibility(size <= 0)
                    binding.swipeRefresh.visibility = ViewUtils.toVisibility(size > 0)
                }

                // Stores the selected content in the presenter before starting the player, and
                // onActivityResult refetches the list if the player returns RESULT_OK.
                override fun onWatchVideo(content: Content) {
                    presenter.saveSelectedContent(content)
                    startActivityForResult(
                        ExoPlayerActivity.newIntent(
                            this@OfflineDownloadFilesActivity,
                            content,
                            null,
                            presenter.getOrganizationDetails()?.isWatermarkImg
                        ),
                        112
                    )
                }

                override fun onOpenFile(content: Content) {
                    // Checks the file on disk rather than trusting the stored record. A file that
                    // has gone missing makes the code drop its record.
                    val file = File(content.filePath)
                    if (file.exists()) {
                        // PDFs open in the in-app viewer with the encrypted flag passed through.
                        // Any other mime type is handed to FileUtils.openFile.
                        if (ViewUtils.isPdf(content.mimeType)) {
                            startActivity(
                                Intent(
                                    this@OfflineDownloadFilesActivity,
                                    PdfViewerActivity::class.java
                                ).putExtra("PARAM_DOC_NAME", content.title)
                                    .putExtra(
                                        "PARAM_DOC_DESCRIPTION",
                                        content.description
                                    )
                                    .putExtra(
                                        "PARAM_DOC_FILE",
                                        content.filePath
                                    ).putExtra(
                                        "PARAM_IS_ENCRYPTED",
                                        content.isEncrypted
                                    )
                            )
                        } else {
                            FileUtils.openFile(this@OfflineDownloadFilesActivity, file)
                        }
                    } else {
                        // Removes the stale record for this course and tells the user, so the
                        // refreshed list no longer shows the missing file.
                        presenter.deleteContent(content.id, courseName)
                        showMessage(getString(R.string.file_missing_error))
                    }
                }

                override fun onPlayContent(content: Content) {
                    // Download statuses 0, -1 and 2 return without doing anything. Statuses 3 and
                    // 4 open the remove dialog. Any other status starts offline playback.
                    val status = content.downloadStatus
                    if (status == 0 || status == -1 || status == 2 || status == 0) {
                        return
                    }
                    if (status == 4 || status == 3) {
                        showRemoveConfirmation(content)
                    } else {
                        val renderersFactory =
                            (application as ValmeraApplication).buildRenderersFactory(true)
                        // Streams the item's path as an HLS (.m3u8) source, with its host, course
                        // id and type converted to Int for the offline manager.
                        offlineManager?.playOffline(
                            supportFragmentManager,
                            content.title,
                            Uri.parse(content.path),
                            ".m3u8",
                            renderersFactory,
                            false,
                            content.host.toInt(),
                            content.id,
                            content.courseId.toInt(),
                            content.type.toInt()
                        )
                    }
                }

                // Shows a non-cancelable warning when the adapter reports that a video's file is
                // gone.
                override fun onMissingVideo(content: Content) {
                    println("NA VIDEO")
                    showMissingFileDialog()
                }
            })
        binding.recyclerView.let { recycler ->
            recycler.setLayoutManager(LinearLayoutManager(this))
            recycler.addItemDecoration(
                DividerItemDecoration(
                    this@OfflineDownloadFilesActivity, DividerItemDecoration.VERTICAL
                )
            )
            recycler.adapter = adapter
        }

        // Listens on the app-wide socket bus and delivers events on the main thread. A
        // DownloadSocketEvent with an id updates only that row's status, and one with a null id is
        // ignored. A DownloadUpdateSocketEvent refetches the whole list. Errors are logged, and
        // after an error RxJava ends this subscription.
        disposables?.add(
            (applicationContext as ValmeraApplication).getSocketEventBus().toObservable()
                .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                    when (it) {
                        is DownloadSocketEvent -> {
                            it.id?.let { id ->
                                adapter.updateStatus(id, it.status)
                            }
                        }
                        is DownloadUpdateSocketEvent -> fetchContent()
                    }
                }, { Log.d("sdf", it.message.toString()) })
        )
        presenter.fetchOfflineContent(courseName)
        // Clears the pull-to-refresh spinner right away. The presenter can show it again through
        // showLoading and hideLoading.
        binding.swipeRefresh.setOnRefreshListener {
            fetchContent()
            binding.swipeRefresh.isRefreshing = false
        }
        binding.sortButton.setOnClickListener {
            showSortSheet()
        }
    }

    /**
     * Disposes both the socket subscription and the search subscription so that neither calls into
     * this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables?.dispose()
        searchDisposable?.dispose()
        setResult(Activity.RESULT_OK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request that returns RESULT_OK reloads the list, whatever its request code.
        if (resultCode == Activity.RESULT_OK) fetchContent()
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun showLoading() {
        binding.swipeRefresh?.isRefreshing = true
    }

    override fun hideLoading() {
        binding.swipeRefresh?.isRefreshing = false
    }

    /**
     * Rebuilds both maps from scratch on every fetch, so items removed elsewhere drop out of the
     * list.
     */
    override fun onListFetched(list: ArrayList<Content>) {
        contentsById.clear()
        pathsById.clear()
        list.forEach { contentsById[it.id] = it }
        // finish() only schedules the close, so the remaining UI updates and the DRM pass still
        // run for an empty list.
        if (contentsById.isEmpty()) finish()
        if (intent.hasExtra("PARAM_COURSE_NAME"))
            supportActionBar?.title = courseName
        else supportActionBar?.title = getString(R.string.my_downloads_with_size, 0)
        adapter.setItems(contentsById)
        binding.itemCountText.text = ("(${contentsById.size})")
        binding.searchLayout.searchContainer.visibility = ViewUtils.toVisibility(list.isNotEmpty())
        binding.emptyLayout.root.visibility = ViewUtils.toVisibility(list.isEmpty())
        binding.swipeRefresh.visibility = ViewUtils.toVisibility(list.isNotEmpty())
        binding.searchLayout.clearButton.visibility = ViewUtils.toVisibility(list.isNotEmpty())

        // Checks the licences off the main thread and returns to the main thread only to touch the
        // adapter and show the snackbar.
        CoroutineScope(Dispatchers.IO).launch {

            // Collect downloaded DRM videos whose licence needs to be synced
            list.forEach {
                // Skips any item that is not in status 3, is a document, or has no DRM licence
                // value. Only downloaded videos with a licence reach the OfflinePlayerHelper
                // check.
                if (it.downloadStatus != 3 ||
                    it.type == AppConstants.ContentType.DOCUMENT.value.toString() ||
                    !ViewUtils.hasValue(it.drmLicense)
                ) return@forEach
                // A missing assetId is passed as an empty string. Items the helper reports true
                // for are queued for syncing.
                val hasLittleTimeLeft = OfflinePlayerHelper.isAvailable(
                    it.drmLicense,
                    it.assetId ?: ""
                )
                if (hasLittleTimeLeft) pathsById[it.id] = it.path
            }

            withContext(Dispatchers.Main) {
                // If no item needs a sync, no snackbar is shown.
                if (pathsById.isEmpty()) return@withContext
                adapter.setDownloadedPaths(pathsById)
                // The snackbar stays up indefinitely until the user acts on it or it is replaced.
                val snackbar = Snackbar.make(
                    binding.snackbarAnchor,
                    getString(R.string.drm_video_sync_required),
                    Snackbar.LENGTH_INDEFINITE
                )

                snackbar.setAction(getString(R.string.sync_all)) {
                    // Calls syncAll once per queued item and passes the total each time. For
                    // example, with two queued items it makes two calls, each with size 2.
                    if (isNetworkConnected()) {
                        pathsById.entries.onEach {
                            presenter.syncAll(it.key, it.value, pathsById.size)
                        }
                    } else {
                        showMessage(getString(R.string.no_network_connectivity))
                    }
                }
                snackbar.show()
            }
        }
    }

    /**
     * Does the same as refreshContent: both reload the list for the current courseName.
     */
    override fun fetchContent() {
        presenter.fetchOfflineContent(courseName)
    }

    override fun refreshContent() {
        presenter.fetchOfflineContent(courseName)
    }

    override fun onFilteredListFetched(list: ArrayList<Content>, text: String?) {

    }

    override fun onNoData() {

    }

    override fun onItemsFetched(items: ArrayList<ContentFolder>) {
    }

    /**
     * Reads courseName only if the extra is present, so the presenter is attached before any fetch
     * uses it.
     */
    fun setupPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
        if (intent.hasExtra("PARAM_COURSE_NAME")) courseName =
            intent.getStringExtra("PARAM_COURSE_NAME")
    }

    fun setupSearch() {
        binding.searchLayout.searchEditText.hint = getString(R.string.search_content)
        binding.searchLayout.searchContainer.visibility = View.VISIBLE
        binding.searchLayout.searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trims whitespace before emitting, so "  abc " and "abc" give the same query.
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        searchSubject = (PublishSubject.create<String>())

        // Debouncing waits 750 ms after the last keystroke. Typing "abc" quickly therefore filters
        // once for "abc", on the main thread.
        searchDisposable = (searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                if (it == "") {
                    adapter.filter?.filter("")
                } else {
                    adapter.filter?.filter(it)
                }
            }, {
                it.printStackTrace()
            }))
    }

    fun setupToolbar() {
        // The title set here is replaced by the course name or the downloads title once the first
        // list arrives.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.offline_downloads)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.sortButton.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_sort_white, 0, 0, 0
        )
    }

    /**
     * Asks the user to confirm before the item's local data and its record are removed.
     */
    fun showRemoveConfirmation(content: Content) {
        val confirmDialogFragment = CommonMessageDialog.newInstance(
            getString(R.string.cancel_caps),
            getString(R.string.yes_remove),
            getString(R.string.are_you_sure_wanna_remove_this_content_from_offline_downloads),
            null
        )
        confirmDialogFragment.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                // Documents are deleted as plain files. Other types are removed from the media3
                // DownloadManager, using the content path as the download id.
                if (content.type == AppConstants.ContentType.DOCUMENT.value.toString())
                    File(content.filePath).delete()
                else downloadManager?.removeDownload(content.path)
                // Deletes the record through the presenter after the local data is gone, then
                // closes the dialog.
                presenter.deleteContent(content.id, courseName)
                confirmDialogFragment.dismiss()
            }

            override fun onNegativeClick() {
                confirmDialogFragment.dismiss()
            }

        })
        confirmDialogFragment.show(supportFragmentManager, "DD")
    }

    /**
     * A fresh sheet is built on each call. Its radio selection is not restored from checkedSortId.
     */
    fun showSortSheet() {
        var bottomSheetBinding: BottomSheetSortBinding? = null
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetBinding = BottomSheetSortBinding.inflate(layoutInflater)
        // Starts at 0 and changes only when the apply button is pressed.
        var sortType = 0
        bottomSheetBinding.apply {
            applyButton.setOnClickListener {
                checkedSortId = radioGroup.checkedRadioButtonId
                sortType = when (checkedSortId) {
                    R.id.radio_btn_one -> 1
                    R.id.radio_btn_two -> 2
                    R.id.radio_btn_three -> 3
                    else -> 0
                }
                bottomSheetDialog.dismiss()
            }
            // The sort is applied on every dismissal. Pressing apply with the second radio button
            // checked gives setSortType(2), while cancelling or swiping the sheet away gives
            // setSortType(0).
            bottomSheetDialog.setOnDismissListener {
                adapter.setSortType(sortType)
            }
            cancelButton.setOnClickListener {
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.setContentView(bottomSheetBinding.root)
            bottomSheetDialog.show()
        }
    }

    /**
     * Builds a warning dialog with an "okay" button that the user can't dismiss by tapping outside
     * or pressing back. Both of its callbacks are empty, so dismissing it triggers no further
     * action.
     */
    fun showMissingFileDialog() {
        val confirmDialog = ConfirmDialog(
            this,
            1,
            R.drawable.icon_warning_yellow,
            getString(R.string.video_file_missing_deleted),
            getString(R.string.video_file_missing_message),
            getString(R.string.okay),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(type: Int) {
                }

                override fun onNegativeClick(type: Int) {
                }

            },
            false, "")
        confirmDialog.setCancelable(false)
        if (!confirmDialog.isShowing) confirmDialog.show()
    }
}
