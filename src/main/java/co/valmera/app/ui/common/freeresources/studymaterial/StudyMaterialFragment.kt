/*
 * Shows a paged, searchable, sortable list of study material folders and attachments, either as
 * free resources or for one batch, and lets users with edit rights add folders, upload images or
 * documents, rename or delete items and manage one external link. The host calls onAttach first,
 * which reads the arguments and requires the host to implement Listener. onCreateView then
 * inflates the bindings and creates the view model, and initViews configures that view model and
 * wires the widgets. Every fetch passes the shared searchQuery, sortOrder and selected tags to the
 * view model, and its LiveData results come back through the observe* methods, which update the
 * adapter and switch layouts. Picker, permission and activity results come back through
 * onPermissionResult and onActivityResult, keyed by request codes.
 */
package co.valmera.app.ui.common.freeresources.studymaterial

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse
import co.valmera.app.data.model.freeresources.StudyMaterialModel
import co.valmera.app.data.model.freeresources.TagsListModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.resources.ResourceRenameModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity
import co.valmera.app.ui.common.bottomSheet.MyBottomSheet
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.FileUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import extensions.hasText
import extensions.hide
import extensions.show
import databinding.SectionBinding
import databinding.StudyMaterialBinding
import databinding.HeaderBinding
import databinding.SearchBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import k7.StudyMaterialAdapter
import k7.StudyMaterialViewModel
import helpers.ActivityUtils
import helpers.DeeplinkNavigator
import picker.PickerBuilder
import sorting.SortType
import rg.BatchCodeUpdatedEvent
import analytics.Analytics
import resource.ApiError
import resource.Resource
import uploads.AttachmentUploader
import b6.BottomSheetListener
import dialogs.ConfirmDialog
import listeners.InputDialogListener
import listeners.ConfirmDialogListener

/**
 * Acts as its own adapter callback and bottom sheet callback for signed-in users; guests get a
 * separate listener built in initViews.
 */
class StudyMaterialFragment : BaseFragment(), StudyMaterialAdapter.AdapterListener, BottomSheetListener {

    // View Binding
    lateinit var viewBinding: StudyMaterialBinding
    /**
     * These three child bindings are taken from viewBinding in onCreateView, so they are only
     * usable after it has run.
     */
    lateinit var sectionBinding: SectionBinding
    lateinit var searchBinding: SearchBinding
    lateinit var headerBinding: HeaderBinding

    /**
     * Created in initViews with this fragment as the click listener; it shows the add options
     * built in showAddOptions.
     */
    private var addMaterialSheet: MyBottomSheet? = null
    /**
     * Sort popup anchored to the sort layout; setupSortMenu builds it and routes clicks to
     * onSortItemClicked.
     */
    private var mPopup: PopupMenu? = null
    /**
     * Host activity, set in onAttach and cleared in onDestroy. Add, edit, delete-folder and
     * open-folder actions run only when it reports isActionAllowed, and tag filtering is sent only
     * while it is set.
     */
    private var mListener: Listener? = null
    /**
     * Sort field value sent with every fetch. It stays null until initViews sets CREATED_AT, and
     * the sort menu changes it later.
     */
    private var sortOrder: String? = null
    /**
     * Latest debounced search text. It is null until the user types, and it is also passed to the
     * adapter with each result.
     */
    private var searchQuery: String? = null
    private var mAdapterItem: StudyMaterialAdapter? = null
    /**
     * Batch details from the arguments, null in free-resource mode. In batch mode it is cast to
     * BatchList for edit checks, and its batchCode can be replaced by rx bus events.
     */
    private var mBatchBaseModel: BatchBaseModel? = null
    private var mBatchCoownerSettings: BatchCoownerSettings? = null
    /**
     * Holds the rx bus subscription from subscribeToBatchUpdates; it is disposed in onDestroy.
     */
    private var batchNameChangeEventDisposable: Disposable? = null
    /**
     * Holds the debounced search subscription so onDestroy can dispose it; the subject below
     * receives every change to the query text.
     */
    private var mPublishSearchQuery: CompositeDisposable? = null
    private var mSearchPublishSubject: PublishSubject<String>? = null

    /**
     * Folder whose contents are listed; 0, the default, is the top level, and the external link is
     * shown and offered only there in batch mode.
     */
    private var m_selected_folder: Int = 0
    /**
     * Mode switch between free resources (true, also the default when the argument is missing) and
     * batch resources. It decides edit checks, the resource type, sort fields and filter
     * visibility.
     */
    private var is_free_resources: Boolean = true
    /**
     * Every known tag with its selection flag. It is sent to SelectTagsActivity, replaced by that
     * screen's result and turned into filter ids on each fetch.
     */
    private var tagsSelectableList: ArrayList<NameId> = arrayListOf()
    /**
     * True when the last tag selection result had at least one selected tag; it keeps the search
     * bar and total visible on an empty result.
     */
    private var tagSelectedGlobal: Boolean = false
    private lateinit var viewModel: StudyMaterialViewModel
    /**
     * External link info from the last fetch; a non-empty batchStudyMaterialUrl decides whether
     * the link card, the edit menu and the count of one extra item apply.
     */
    private var m_study_material: StudyMaterialModel? = null
    /**
     * Attachments waiting to upload. They are filled from picker results, replaced by the
     * uploader's returned list and cleared on cancel or dismiss.
     */
    private val m_list_images: ArrayList<Attachment> = ArrayList()

    /**
     * Registered in initViews for the "API_CREATE_FREE_RES_FOLDER" local broadcast; each broadcast
     * reloads the list from the start.
     */
    private val mBrAddedFolder = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            fetchMaterials(true)
        }
    }

    /**
     * Argument keys shared by the factory methods and onAttach, plus the label used as a batch
     * code when no batch is given.
     */
    companion object {
        private const val PARAM_BATCH = "param_batch_details"
        private const val PARAM_COWNER_SETTINGS = "param_coowner_settings"
        private const val PARAM_IS_FREE_RESOURCE = "PARAM_IS_FREE_RESOURCE"
        private const val PARAM_FILTER_VISIBLE = "PARAM_FILTER_VISIBLE"
        private const val PARAM_FOLDER_ID = "PARAM_FOLDER_ID"
        /**
         * Returned by getBatchCode when there is no batch model, so free-resource tracking and
         * adapter callbacks still receive a non-null code.
         */
        private const val LABEL_FREE_STUDY_MATERIAL = "Free Study Material "

        /**
         * isOwner is stored under the filter key and later applied with
         * viewModel.setFilterVisible. folderId 0 lists the top level.
         */
        fun newInstance(batchBaseModel: BatchBaseModel?, batchCoownerSettings: BatchCoownerSettings?, isFreeResources: Boolean, folderId: Int, isOwner: Boolean = true): StudyMaterialFragment {
            val params = Bundle()
            params.putParcelable(PARAM_BATCH, batchBaseModel)
            params.putParcelable(PARAM_COWNER_SETTINGS, batchCoownerSettings)
            params.putBoolean(PARAM_IS_FREE_RESOURCE, isFreeResources)
            params.putBoolean(PARAM_FILTER_VISIBLE, isOwner)
            params.putInt(PARAM_FOLDER_ID, folderId)
            val fragment = StudyMaterialFragment()
            fragment.arguments = params
            return fragment
        }

        /**
         * Only the filter flag is set, so onAttach falls back to free-resource mode, folder 0 and
         * no batch or co-owner settings.
         */
        fun newInstanceWithFilter(isOwner: Boolean): StudyMaterialFragment {
            val fragment = StudyMaterialFragment()
            val args = Bundle()
            args.putBoolean(PARAM_FILTER_VISIBLE, isOwner)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * viewModel is lateinit and is created in setupViewModel during onCreateView, so this must run
     * after it. Observers are attached before any fetch, so the first LOADING state is not missed,
     * and the batch id falls back to 0 when there is no batch model.
     */
    override fun initViews(view: View) {
        setupClickListeners()
        observeViewModel()

        if (!is_free_resources) {
            viewModel.setBatchId(mBatchBaseModel?.batchId ?: 0)
        }

        // The view model receives 0 for free resources and 1 for batch resources, along with the
        // folder to list.
        viewModel.setResourceType(if (is_free_resources) 0 else 1)
        viewModel.setFolderId(m_selected_folder)

        // Created once per view setup; showAddOptions reuses it for every add tap.
        addMaterialSheet = MyBottomSheet(childFragmentManager, this, false)
        setupSortMenu()
        setupSearch()

        // In batch mode mBatchBaseModel must be a BatchList, because the cast throws for any other
        // value, including null.
        val canEdit: Boolean = if (is_free_resources) {
            viewModel.canEditFreeResources()
        } else {
            viewModel.canEditBatchResources(mBatchBaseModel as BatchList, mBatchCoownerSettings)
        }

        // Without edit rights the add header, the add layout and the link menu are hidden. Parents
        // also see a message that the content is for the child's account, with the banner and
        // search removed.
        if (canEdit) {
            headerBinding.root.visibility = View.VISIBLE
            viewBinding.layoutAddMaterial.visibility = View.VISIBLE
            viewBinding.ivMoreOptions.visibility = View.VISIBLE
        } else {
            if (viewModel.isParent()) {
                viewBinding.layoutEmpty.visibility = View.VISIBLE
                viewBinding.tvNoData.text = getString(R.string.this_will_only_accessible_by_your_childs_account)
                sectionBinding.banner.hide()
                searchBinding.root.visibility = View.GONE
            }
            headerBinding.root.visibility = View.GONE
            viewBinding.layoutAddMaterial.visibility = View.GONE
            viewBinding.ivMoreOptions.visibility = View.GONE
        }

        // Batch uploads get a header note that files are visible to every student in the batch.
        if (!is_free_resources) {
            headerBinding.tvHeaderInfo.setText(R.string.file_will_be_visible_all_students_in_batch)
        }

        // Guests get a listener that sends every action to the login screen
        val adapterListener: StudyMaterialAdapter.AdapterListener = if (viewModel.isGuest()) {
            // Storage requests, folder clicks and handleGuestClick all open login, and
            // handleGuestClick returns true after doing so. Edit and delete callbacks do nothing,
            // and view counts read as 0.
            object : StudyMaterialAdapter.AdapterListener {
                override fun onStorageAccessRequested() {
                    openLoginScreen()
                }
                override fun onAdapterEvent() {}
                override fun onAttachmentViewed(attachmentName: String) {}
                override fun onDeleteAttachment(attachment: Attachment) {}
                override fun onRenameAttachment(attachment: Attachment, position: Int) {}
                override fun onEditFolder(folderModel: FolderModel) {}
                override fun onDeleteFolder(folderModel: FolderModel) {}
                override fun onFolderClicked(folderModel: FolderModel) {
                    openLoginScreen()
                }
                override fun getBatchCode(): String { return this@StudyMaterialFragment.getBatchCode() }
                override fun isFilterVisible(): Boolean { return viewModel.isFilterVisible() }
                override fun getAttachmentViewCount(attachmentName: String): Int { return 0 }
                override fun handleGuestClick(): Boolean {
                    openLoginScreen()
                    return true
                }
            }
        } else this

        // The adapter starts empty; onStudyMaterialsFetched fills it and re-applies the edit and
        // permission flags on each result.
        mAdapterItem = StudyMaterialAdapter(ArrayList(), ArrayList(), adapterListener)
        mAdapterItem?.setFreeResource(is_free_resources)
        viewBinding.rvStudyMaterial.adapter = mAdapterItem
        mAdapterItem?.setCanEdit(canEditAdapter())

        viewBinding.rvStudyMaterial.layoutManager = LinearLayoutManager(requireContext())
        // Nested scrolling is turned off on the list, so the NestedScrollView scrolls the whole
        // page. diff is the list's bottom minus the visible bottom edge. For example, a list
        // bottom of 2400 with height 800 and scrollY 1600 gives 0, which asks for the next page.
        viewBinding.nestedScrollView.viewTreeObserver.addOnScrollChangedListener {
            val view1 = viewBinding.nestedScrollView.findViewById<View>(R.id.rv_study_material)
            val diff = view1.bottom - (viewBinding.nestedScrollView.height + viewBinding.nestedScrollView.scrollY)
            // Load the next page once the list is scrolled to its end
            if (diff == 0) {
                if (!viewModel.isLoading() && viewModel.isMoreDataAvailable()) {
                    fetchMaterials(false)
                }
            }
        }
        ViewCompat.setNestedScrollingEnabled(viewBinding.rvStudyMaterial, false)
        // The spinner is cleared at once and then shown again by showProgress when the reload
        // reports LOADING.
        viewBinding.swipeRefreshLayout.setOnRefreshListener {
            viewBinding.swipeRefreshLayout.isRefreshing = false
            reloadMaterials()
        }

        // The default sort is newest first. The tag filter is shown only in batch mode, and the
        // section label starts as the folder title.
        sortOrder = AppConstants.SortField.CREATED_AT.value
        sectionBinding.tvTotal.setText(R.string.folder)
        sectionBinding.llSortType.show()
        if (is_free_resources) sectionBinding.llFilter.hide()
        else sectionBinding.llFilter.show()
        mListener?.onViewSetup()

        // Paired with the unregister call in onDestroy; folder-creation broadcasts trigger a full
        // reload through mBrAddedFolder.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mBrAddedFolder, IntentFilter("API_CREATE_FREE_RES_FOLDER"))
        viewBinding.ivMoreOptions.setOnClickListener { showOptionsMenu() }
        viewBinding.layoutExternalLink.setOnClickListener { onExternalLinkClicked() }
        subscribeToBatchUpdates()
        // Applied last, with the filter shown by default when the argument is missing; the adapter
        // reads it through isFilterVisible.
        viewModel.setFilterVisible(requireArguments().getBoolean(PARAM_FILTER_VISIBLE, true))
    }

    /**
     * Same rule as initViews. It is re-evaluated on every fetch, so settings stored by
     * updateCoownerSettings take effect with the next result.
     */
    private fun canEditAdapter(): Boolean {
        return if (is_free_resources) {
            viewModel.canEditFreeResources()
        } else {
            viewModel.canEditBatchResources(mBatchBaseModel as BatchList, mBatchCoownerSettings)
        }
    }

    /**
     * Navigates through the deep link helper to the login and registration screen with the guest
     * role.
     */
    fun openLoginScreen() {
        val model = DeeplinkModel()
        model.screen = "UTIL_LOGIN_REGISTRATION"
        model.paramOne = "level_0"
        DeeplinkNavigator.navigate(requireContext(), model, AppConstants.UserRole.GUEST.value)
    }

    /**
     * Only stores the settings; edit rights change the next time canEditAdapter or
     * onStudyMaterialsFetched evaluates them.
     */
    fun updateCoownerSettings(settings: BatchCoownerSettings?) {
        mBatchCoownerSettings = settings
    }

    /**
     * Every event on the application rx bus goes to handleBatchCodeUpdate; the returned Disposable
     * replaces the field value.
     */
    fun subscribeToBatchUpdates() {
        batchNameChangeEventDisposable = CompositeDisposable()
        batchNameChangeEventDisposable = (requireActivity().applicationContext as ValmeraApplication).getRxBus().toObservable().subscribe { updateBatch -> handleBatchCodeUpdate(updateBatch) }
    }

    /**
     * Only a BatchCodeUpdatedEvent in batch mode has an effect. The new code is then used by
     * getBatchCode, tag fetches and external link updates.
     */
    fun handleBatchCodeUpdate(event: Any?) {
        if (event is BatchCodeUpdatedEvent && !is_free_resources) {
            mBatchBaseModel?.batchCode = event.batchCode
        }
    }

    /**
     * Callers pass true to reload from the start (search, sort, refresh, results) and false from
     * the scroll listener for the next page; the flag goes to the view model unchanged. The call
     * is skipped before viewModel exists, for example when a broadcast arrives early, and for
     * parents.
     */
    fun fetchMaterials(loadMore: Boolean) {
        if (this::viewModel.isInitialized.not()) return
        if (viewModel.isParent()) return
        viewModel.fetchStudyMaterials(loadMore, getSelectedTagsFilter(), searchQuery, sortOrder)
    }

    /**
     * Every result stream is observed with the fragment as lifecycle owner, and each stream has
     * its own handler below.
     */
    fun observeViewModel() {
        viewModel.getFoldersLiveData().observe(this) { resource -> observeFolders(resource) }
        viewModel.getExternalLinkLiveData().observe(this) { resource -> observeExternalLink(resource) }
        viewModel.getDeleteAttachmentLiveData().observe(this) { resource -> observeDeleteAttachment(resource) }
        viewModel.getDeleteStateLiveData().observe(this) { resource -> observeDeleteState(resource) }
        viewModel.getCreateFolderLiveData().observe(this) { resource -> observeCreateFolder(resource) }
        viewModel.getTagsLiveData().observe(this) { resource -> observeTags(resource) }
        viewModel.getRenameLiveData().observe(this) { resource -> observeRename(resource) }
    }

    /**
     * Injection must come first because viewModelFactory is provided by it; setupUi is given the
     * root view before the view model is built.
     */
    fun setupViewModel(view: View) {
        getFragmentComponent().inject(this)
        setupUi(view as ViewGroup)
        viewModel = ViewModelProvider(this, viewModelFactory).get(StudyMaterialViewModel::class.java)
    }

    /**
     * A missing grant is requested with code 2347, and a later grant refreshes the adapter rows in
     * onPermissionResult. The adapter is told the current state either way.
     */
    fun checkStoragePermission() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mAdapterItem?.setStoragePermissionGranted(true)
        } else {
            mAdapterItem?.setStoragePermissionGranted(false)
            val permissions = viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            askPermissions(
                2347,
                *permissions
            )
        }
    }

    /**
     * Adding from the header tracks an event only in batch mode; search, sort and filter each get
     * their own handler.
     */
    fun setupClickListeners() {
        headerBinding.llAdd.setOnClickListener {
            if (!is_free_resources) trackEvent("batch_study_material_add_click")
            showAddOptions()
        }
        searchBinding.layoutSearch.setOnClickListener { onSearchClicked() }
        sectionBinding.llSortType.setOnClickListener { showSortMenu() }
        sectionBinding.llFilter.setOnClickListener { showFilterDialog() }
    }

    /**
     * Loads tags for this batch, or with an empty code in free mode. The result goes through
     * observeTags, mergeTags and then SelectTagsActivity.
     */
    fun showFilterDialog() {
        viewModel.fetchTags(if (is_free_resources) "" else getBatchCode())
    }

    fun updateSelectedTags(tags: ArrayList<NameId>) {
        tagsSelectableList = tags
    }

    fun showSortMenu() {
        mPopup?.show()
    }

    /**
     * Expands the collapsed search view and hides the placeholder label; an already open view is
     * left alone.
     */
    fun onSearchClicked() {
        if (searchBinding.searchView.isIconified) {
            searchBinding.tvSearch.visibility = View.GONE
            searchBinding.searchView.isIconified = false
        }
    }

    /**
     * Tag ids are sent only while a host listener is attached; otherwise the fetch carries no tag
     * filter.
     */
    fun getSelectedTagsFilter(): String? {
        return if (mListener != null) CommonUtils.getSelectedTagIds(tagsSelectableList) else null
    }

    /**
     * Shows the server message from an ApiError when it has text; other errors, and ApiErrors
     * without a message, go to onError with null.
     */
    fun handleError(it0: Throwable?) {
        when (it0) {
            is ApiError -> {
                val exception = it0.exception
                if (exception != null && exception.getErrorMessage().hasText()) onError(exception.getErrorMessage()) else onError(null)
            }
            else -> {
                onError(null)
            }
        }
    }

    override fun getBatchCode(): String { return mBatchBaseModel?.batchCode ?: LABEL_FREE_STUDY_MATERIAL }

    /**
     * Success data is a Pair of the folder response and a flag. Only when the flag is true is the
     * adapter cleared before the new folders and attachments are applied.
     */
    fun observeFolders(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showProgress()
            ResourceStatus.SUCCESS -> {
                hideProgress()
                val pair = resource.data as Pair<*, *>?
                if (pair != null && pair.second as Boolean) {
                    mAdapterItem?.clearItems()
                }
                val actualData = (resource.data as Pair<*, *>?)?.first as MultilevelFolderResponse.MultilevelFolder?
                onStudyMaterialsFetched(actualData)
            }
            ResourceStatus.ERROR -> {
                hideProgress()
                handleError(resource.error)
            }
            else -> {}
        }
    }

    /**
     * Re-applies permission and edit flags, hands both lists and the query to the adapter, then
     * picks between the empty layout and the list layout. A batch top-level external link
     * overrides the empty state.
     */
    fun onStudyMaterialsFetched(folder: MultilevelFolderResponse.MultilevelFolder?) {
        mAdapterItem?.setStoragePermissionGranted(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        mAdapterItem?.setCanEdit(canEditAdapter())
        mAdapterItem?.setFolders(folder?.folders, searchQuery)
        mAdapterItem?.setAttachments(folder?.attachments, searchQuery)
        m_study_material = folder?.studyMaterialUrl

        // The empty state needs both no adapter items and no link URL; a link alone keeps the list
        // layout.
        if ((mAdapterItem?.itemCount ?: 0) < 1
            && (m_study_material == null || TextUtils.isEmpty(m_study_material?.batchStudyMaterialUrl))) {
            searchBinding.root.visibility = View.GONE
            viewBinding.layoutEmpty.visibility = View.VISIBLE
            sectionBinding.root.visibility = View.GONE
            // Batch adding also requires the tutor role on top of the edit check; free mode uses
            // only the free-resource edit check.
            val canAdd: Boolean = if (is_free_resources) {
                viewModel.canEditFreeResources()
            } else {
                viewModel.isTutor() && viewModel.canEditBatchResources(mBatchBaseModel as BatchList, mBatchCoownerSettings)
            }
            if (canAdd) {
                viewBinding.layoutAddMaterial.visibility = View.VISIBLE
                headerBinding.root.visibility = View.VISIBLE
            } else if (viewModel.isParent()) {
                viewBinding.tvNoData.setText(R.string.this_will_only_accessible_by_your_childs_account)
                viewBinding.layoutAddMaterial.visibility = View.GONE
                headerBinding.root.visibility = View.GONE
            } else {
                viewBinding.tvNoData.setText(R.string.not_study_material)
                viewBinding.layoutAddMaterial.visibility = View.GONE
                headerBinding.root.visibility = View.GONE
            }
            // With a tag filter active the search bar stays visible and the total shows the folder
            // and attachment counts from the response.
            if (tagSelectedGlobal) {
                searchBinding.root.visibility = View.VISIBLE
                if (folder != null) {
                    sectionBinding.tvTotal.text = getString(R.string.total_x, folder.foldersCount + folder.attachmentsCount)
                    sectionBinding.tvTotal.text = String.format(
                        Locale.getDefault(),
                        getString(R.string.total_folder_count),
                        folder.foldersCount + folder.attachmentsCount
                    )
                }
            }
            // A non-empty search replaces the empty message with a no-results message and keeps
            // the search bar visible.
            if (searchQuery.hasText()) {
                viewBinding.tvNoData.setText(R.string.no_results_found)
                searchBinding.root.visibility = View.VISIBLE
            }
        } else {
            searchBinding.root.visibility = View.VISIBLE
            if (folder != null) {
                // The external link counts as one item on the batch's top level
                val linkCount = if (!is_free_resources && m_selected_folder == 0 && m_study_material != null
                    && !TextUtils.isEmpty(m_study_material?.batchStudyMaterialUrl)) 1 else 0
                // For example, at batch top level with a link, 3 folders and 2 attachments, the
                // total reads 6.
                sectionBinding.tvTotal.text = getString(R.string.total_x, linkCount + folder.foldersCount + folder.attachmentsCount)
            }
            viewBinding.layoutEmpty.visibility = View.GONE
            sectionBinding.root.visibility = View.VISIBLE
            val canAdd: Boolean = if (is_free_resources) {
                viewModel.canEditFreeResources()
            } else {
                viewModel.isTutor() && viewModel.canEditBatchResources(mBatchBaseModel as BatchList, mBatchCoownerSettings)
            }
            if (canAdd) headerBinding.root.visibility = View.VISIBLE
            else headerBinding.root.visibility = View.GONE
        }

        // The link card is filled and shown, and the early return skips the hide call below; any
        // other folder or mode hides it.
        if (!is_free_resources && m_selected_folder == 0 && m_study_material != null
            && !TextUtils.isEmpty(m_study_material?.batchStudyMaterialUrl)) {
            viewBinding.layoutExternalLink.visibility = View.VISIBLE
            viewBinding.tvExternalLinkUrl.text = m_study_material?.batchStudyMaterialUrl
            viewBinding.tvExternalLinkName.text = m_study_material?.name
            viewBinding.tvExternalLinkCreatedBy.text = getString(R.string.by_created_name, m_study_material?.createdByName)
            viewBinding.layoutEmpty.visibility = View.GONE
            searchBinding.root.visibility = View.VISIBLE
            return
        }
        viewBinding.layoutExternalLink.visibility = View.GONE
    }

    /**
     * Query changes go through a 750 ms debounce. Typing "ph" and then "phy" within that window
     * fetches only once, with "phy", and results are delivered on the main thread.
     */
    fun setupSearch() {
        searchBinding.searchView.findViewById<View>(R.id.search_plate)
            .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        mSearchPublishSubject = PublishSubject.create()
        mPublishSearchQuery = CompositeDisposable()

        mPublishSearchQuery?.let {
            mSearchPublishSubject?.let { it1 ->
                val disposable = it1
                    .debounce(750, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onSearchQueryChanged(it) }, { logError(it) })
                it.add(disposable)
            }
        }

        // Returning false from the close listener lets SearchView run its default close after the
        // label is restored.
        searchBinding.searchView.setOnCloseListener { onSearchClose() }
        searchBinding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submit returns false, so the search view handles it by default. Every text change,
            // including clearing, is pushed to the debounced subject.
            override fun onQueryTextSubmit(query: String): Boolean { return false }
            override fun onQueryTextChange(newText: String): Boolean {
                mSearchPublishSubject?.onNext(newText)
                return true
            }
        })
        searchBinding.searchView.setOnSearchClickListener { onSearchViewClicked() }
        searchBinding.searchView.setOnQueryTextFocusChangeListener { _, hasFocus -> onSearchFocusChanged(hasFocus) }
    }

    /**
     * Stores the debounced query and reloads from the start, so the adapter gets both the new rows
     * and the text.
     */
    fun onSearchQueryChanged(query: String) {
        searchQuery = query
        fetchMaterials(true)
    }

    /**
     * Errors from the search stream are only printed; the stream is not resubscribed.
     */
    fun logError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * Restores the placeholder label; false keeps the default SearchView close behavior.
     */
    fun onSearchClose(): Boolean {
        searchBinding.tvSearch.visibility = View.VISIBLE
        return false
    }

    fun onSearchViewClicked() {
        searchBinding.tvSearch.visibility = View.GONE
    }

    /**
     * Losing focus with a blank query collapses the view and shows the label again; a view with
     * text stays open.
     */
    fun onSearchFocusChanged(hasFocus: Boolean) {
        if (!hasFocus && !searchBinding.searchView.query.toString().hasText()) {
            searchBinding.searchView.onActionViewCollapsed()
            searchBinding.tvSearch.visibility = View.VISIBLE
        }
    }

    /**
     * Recently added maps to CREATED_AT. Name maps to NAME in free mode and TITLE in batch mode.
     * Both reload from the start, and any other item returns false.
     */
    fun onSortItemClicked(item: MenuItem): Boolean {
        if (item.itemId == R.id.sort_option_recently_added) {
            sortOrder = AppConstants.SortField.CREATED_AT.value
            fetchMaterials(true)
            return true
        }
        if (item.itemId == R.id.sort_option_name) {
            sortOrder = if (is_free_resources) AppConstants.SortField.NAME.value
            else AppConstants.SortField.TITLE.value
            fetchMaterials(true)
            return true
        }
        return false
    }

    /**
     * Hides the app-wide progress dialog; observeDeleteAttachment uses this instead of the
     * fragment's loading dialog.
     */
    override fun hideLoading() {
        ActivityUtils.hideProgressDialog()
    }

    /**
     * The swipe refresh spinner serves as the list fetch progress indicator.
     */
    fun hideProgress() {
        viewBinding.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Success data is a Pair of the link and an edit flag. An empty link means the link was
     * removed, as sent by the delete option. For example, ("x", true) shows the edited toast and
     * ("", false) shows the deleted toast; the list is reloaded after each.
     */
    fun observeExternalLink(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                hideLoadingDialog()
                val link = (resource.data as Pair<*, *>?)?.first as String?
                if (link.hasText()) {
                    val pair = resource.data as Pair<*, *>?
                    if (pair != null && pair.second as Boolean) showToast(R.string.external_link_edited_successfully)
                    else showToast(R.string.external_link_added_successfully)
                } else {
                    showToast(R.string.external_link_deleted)
                }
                fetchMaterials(true)
            }
            ResourceStatus.ERROR -> {
                hideLoadingDialog()
                handleError(resource.error)
            }
            ResourceStatus.LOADING -> showLoadingDialog()
            else -> {}
        }
    }

    /**
     * The row at the position captured when the dialog opened is renamed in place without
     * refetching, and the server message is shown.
     */
    fun observeRename(it: Resource<*>) {
        when (it.status) {
            ResourceStatus.SUCCESS -> {
                hideLoadingDialog()
                val model = it.data as ResourceRenameModel?
                if (model != null) {
                    mAdapterItem?.updateItemName(model.updatedName, model.renamedItemPosition)
                    showMessage(model.responseMessage)
                }
            }
            ResourceStatus.ERROR -> {
                hideLoadingDialog()
                handleError(it.error)
            }
            ResourceStatus.LOADING -> showLoadingDialog()
            else -> {}
        }
    }

    /**
     * Turns the refresh spinner on for a list LOADING state.
     */
    fun showProgress() {
        viewBinding.swipeRefreshLayout.isRefreshing = true
    }

    /**
     * A successful folder delete reloads the list from the start.
     */
    fun observeDeleteState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                hideLoadingDialog()
                fetchMaterials(true)
            }
            ResourceStatus.ERROR -> {
                hideLoadingDialog()
                handleError(resource.error)
            }
            ResourceStatus.LOADING -> showLoadingDialog()
            else -> {}
        }
    }

    /**
     * A successful folder create reloads the list from the start.
     */
    fun observeCreateFolder(it: Resource<*>) {
        when (it.status) {
            ResourceStatus.LOADING -> showLoadingDialog()
            ResourceStatus.SUCCESS -> {
                hideLoadingDialog()
                reloadMaterials()
            }
            ResourceStatus.ERROR -> {
                hideLoadingDialog()
                handleError(it.error)
            }
            else -> {}
        }
    }

    /**
     * Same as fetchMaterials(true); used by refresh, folder creation and tag selection.
     */
    fun reloadMaterials() {
        fetchMaterials(true)
    }

    /**
     * Every status other than SUCCESS and ERROR also just hides the progress dialog; a success
     * reloads the list.
     */
    fun observeDeleteAttachment(it: Resource<*>) {
        when (it.status) {
            ResourceStatus.SUCCESS -> {
                hideLoading()
                fetchMaterials(true)
            }
            ResourceStatus.ERROR -> {
                hideLoading()
                handleError(it.error)
            }
            else -> hideLoading()
        }
    }

    /**
     * Data that is not a TagsList becomes an empty list, and the selection screen still opens.
     */
    fun observeTags(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoadingDialog()
            ResourceStatus.SUCCESS -> {
                hideLoadingDialog()
                val tagsList = (resource.data as? TagsListModel.TagsList)?.getList()
                onTagsLoaded(tagsList ?: ArrayList())
            }
            ResourceStatus.ERROR -> {
                hideLoadingDialog()
                handleError(resource.error)
            }
            else -> {}
        }
    }

    /**
     * Merging must come first, because openTagSelection sends the merged list.
     */
    fun onTagsLoaded(list: ArrayList<NameId>) {
        mergeTags(list)
        openTagSelection()
    }

    /**
     * The name is split at the last dot, and only the base is editable. For example,
     * "notes.v2.pdf" shows "notes.v2", and entering "week1" renames to "week1.pdf". A name without
     * a dot is shown whole with nothing appended.
     */
    fun showRenameDialog(attachment: Attachment, position: Int) {
        val fileName = attachment.getFileName() ?: ""
        var suffix = ""
        var defaultName: String? = null

        if (fileName.contains(".")) {
            suffix = fileName.substring(fileName.lastIndexOf("."))
            defaultName = fileName.substring(0, fileName.lastIndexOf("."))
        } else {
            defaultName = attachment.getFileName()
        }

        val instance = CommonInputDialog.newInstance(
            getString(R.string.enter_file_name),
            getString(R.string.cancel),
            getString(R.string.rename),
            getString(R.string.please_enter_name_here),
            false,
            defaultName
        )

        // The suffix is copied into a val so the listener captures this dialog's value.
        val capturedSuffix = suffix
        instance.setListener(object : InputDialogListener {
            override fun onNegativeClick(s: String) {
                // Cancel clears the input before dismissing.
                instance.setInputText("")
                instance.dismiss()
            }
            override fun onPositiveClick(s: String) {
                // The request carries the adapter position; observeRename uses it to update that
                // row.
                viewModel.renameAttachment(attachment.id, s + capturedSuffix, position)
                instance.dismiss()
            }
        })
        instance.show(this.childFragmentManager, CommonInputDialog.TAG)
    }

    /**
     * Request 1234 returns the edited list to onActivityResult; the add-tag option is hidden.
     */
    fun openTagSelection() {
        startActivityForResult(Intent(requireContext(), SelectTagsActivity::class.java)
            .putParcelableArrayListExtra("param_selectable_list", tagsSelectableList)
            .putExtra("PARAM_SHOW_ADD_OPTION", false), 1234)
    }

    /**
     * Tags are keyed by id, so a duplicate id keeps the last entry, and tags not returned again
     * are dropped. SparseArray iterates in ascending key order, so old [5 selected, 9] and new [9,
     * 3, 5] give [3, 5 selected, 9].
     */
    fun mergeTags(list: ArrayList<NameId>) {
        val map = SparseArray<NameId>()
        for (id in list) map.put(id.id, id)

        // Keep earlier selections on the freshly loaded tags
        for (id in tagsSelectableList) {
            if (id.isSelected) {
                map.get(id.id, null)?.isSelected = true
            }
        }
        val newList = ArrayList<NameId>()
        val size = map.size()
        for (i in 0 until size) newList.add(map.valueAt(i))
        tagsSelectableList = newList
    }

    /**
     * Storage requests from the adapter go through the permission check with request code 2347.
     */
    override fun onStorageAccessRequested() {
        checkStoragePermission()
    }

    /**
     * View counts are stored per attachment name in the data manager, so items with the same name
     * share a count.
     */
    override fun getAttachmentViewCount(attachmentName: String): Int {
        return viewModel.getDataManager().getAttachmentViewCount(attachmentName)
    }

    /**
     * Reads the stored count and writes it back plus one.
     */
    override fun onAttachmentViewed(attachmentName: String) {
        val dataManager = viewModel.getDataManager()
        dataManager.setAttachmentViewCount(attachmentName, viewModel.getDataManager().getAttachmentViewCount(attachmentName) + 1)
    }

    /**
     * The confirm dialog opens only when the host allows actions.
     */
    override fun onDeleteFolder(folderModel: FolderModel) {
        if (mListener?.isActionAllowed() == true) confirmDeleteFolder(folderModel)
    }

    /**
     * Camera and storage are both required. A missing grant is requested with code 1, which has no
     * case in onPermissionResult, so the folder opens on the next tap after granting.
     */
    override fun onFolderClicked(folderModel: FolderModel) {
        if (mListener?.isActionAllowed() == true) {
            val isCameraEnabled = hasPermission(Manifest.permission.CAMERA)
            if (isCameraEnabled && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                MultilevelFolderDetailsActivity.start(
                    requireActivity(), folderModel.name, folderModel.id,
                    mBatchBaseModel, mBatchCoownerSettings, is_free_resources,
                    "StudyMaterialFragment", folderModel.tags, viewModel.isFilterVisible())
                requireActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_exit_to_left)
            } else {
                val permissions = viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                askPermissions(1, *permissions)
            }
        }
    }

    override fun onRenameAttachment(attachment: Attachment, position: Int) {
        showRenameDialog(attachment, position)
    }

    override fun onEditFolder(folderModel: FolderModel) {
        // Action 4 opens NewFolderActivity as type 5 (updateSubFolder), which saves this folder's name and tags.
        if (mListener?.isActionAllowed() == true) openNewFolder(4, folderModel)
    }

    /**
     * Unlike the folder actions, this path is not checked against isActionAllowed.
     */
    override fun onDeleteAttachment(attachment: Attachment) {
        confirmDeleteAttachment(attachment)
    }

    /**
     * The fragment needs no action for this adapter event.
     */
    override fun onAdapterEvent() {}

    /**
     * Signed-in users are not redirected; the guest listener returns true instead.
     */
    override fun handleGuestClick(): Boolean { return false }

    /**
     * Reads the flag set from the arguments at the end of initViews.
     */
    override fun isFilterVisible(): Boolean { return viewModel.isFilterVisible() }

    /**
     * Same as the filter button: it loads tags and then opens the selection screen.
     */
    override fun onTagsFilterClicked() {
        showFilterDialog()
    }

    /**
     * Loads the first page and marks the data as loaded for BaseFragment.
     */
    override fun loadData() {
        fetchMaterials(true)
        setDataLoaded(true)
    }

    /**
     * The attachment is deleted only after the user confirms, and the dialog is shown on the child
     * fragment manager.
     */
    fun confirmDeleteAttachment(attachment: Attachment) {
        val instance = CommonMessageDialog.newInstance(
            getString(R.string.cancel), getString(R.string.delete),
            getString(R.string.delete_the_attachment), null
        )
        instance.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                viewModel.deleteAttachment(attachment)
                instance.dismiss()
            }
            override fun onNegativeClick() { instance.dismiss() }
        })
        instance.show(childFragmentManager, CommonMessageDialog.TAG)
    }

    /**
     * This dialog is shown on the activity's fragment manager, unlike the attachment dialog.
     */
    fun confirmDeleteFolder(model: FolderModel) {
        val dialog = CommonMessageDialog.newInstance(
            getString(R.string.cancel),
            getString(R.string.delete),
            getString(R.string.delete_folder),
            null
        )
        dialog.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                // Only the folder id is sent; observeDeleteState reloads the list when the delete
                // succeeds.
                viewModel.deleteFolder(model.id)
                dialog.dismiss()
            }
            override fun onNegativeClick() { dialog.dismiss() }
        })
        dialog.show(requireActivity().supportFragmentManager, CommonMessageDialog.TAG)
    }

    /**
     * Only attachments with a blank url are uploaded, and count is their number. The uploader's
     * list replaces m_list_images. If none failed, the list goes to the view model; otherwise the
     * failure dialog offers a retry that runs this method again on the replaced list.
     */
    fun uploadAttachments() {
        val paths = collectLocalPaths(m_list_images)
        val count = paths.size

        if (count > 0) {
            AttachmentUploader(requireContext(), paths, viewModel.getDataManager(), object : AttachmentUploader.AttachmentUploadCallback {
                override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                    m_list_images.clear()
                    m_list_images.addAll(attachmentsArray)
                    val failed = countFailedUploads(attachmentsArray)

                    when {
                        // For example, if 2 of 5 files fail the message starts with "2"; if all 5
                        // fail the all-failed text is used.
                        failed > 0 -> showUploadFailure(failed, failed == count)
                        else -> viewModel.uploadAttachments(m_list_images)
                    }
                }
                // Cancelling drops every pending attachment and tells the user.
                override fun onUploadCancelled() {
                    m_list_images.clear()
                    showMessage(getString(R.string.attachment_upload_cancelled))
                }
            }).show()
        }
    }

    /**
     * Counts entries whose isUploaded equals the failed status; any other status is not counted.
     */
    fun countFailedUploads(list: ArrayList<Attachment>): Int {
        var failed = 0
        list.forEach { if (it.isUploaded == AppConstants.UploadStatus.UPLOAD_FAILED.value) failed++ }
        return failed
    }

    /**
     * The first argument is the number put in front of the partial-failure text. Try again re-runs
     * the upload, and dismiss clears the pending list.
     */
    fun showUploadFailure(uploaded: Int, isAllFailed: Boolean) {
        val text = when {
            isAllFailed -> getString(R.string.selected_files_failed_to_upload)
            else -> "${uploaded}${getString(R.string.x_files_failed_to_upload)}"
        }
        ConfirmDialog(requireContext(), 3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            text, getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onNegativeClick(which: Int) {
                    m_list_images.clear()
                }
                override fun onPositiveClick(which: Int) {
                    uploadAttachments()
                }
            }, true, getString(R.string.dismiss), true
        ).show()
    }

    /**
     * The url is trimmed of characters up to and including space; an empty result means the
     * attachment is still local, so its local path is collected.
     */
    fun collectLocalPaths(list: ArrayList<Attachment>): ArrayList<String> {
        val localPathsArray = ArrayList<String>()
        list.forEach { attachment ->
            val url = attachment.url.trim { it <= ' ' }
            if (url.isEmpty()) localPathsArray.add(attachment.localPath)
        }
        return localPathsArray
    }

    /**
     * The host activity must implement this, or onAttach throws. The fragment uses it to gate
     * actions, report filter state and signal that the views are set up.
     */
    interface Listener {
        fun onFilterApplied(isApplied: Boolean)
        fun isActionAllowed(): Boolean
        fun onViewSetup()
    }

    /**
     * Any denial shows the same camera and storage message, whatever the code. On a grant, 2345
     * opens the image picker, 2346 the document picker, and 2347 refreshes every adapter row when
     * downloads are enabled.
     */
    override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
        if (!isGranted) {
            showMessage(getString(R.string.camera_and_storage_permission_required_for_viewing_resources))
        } else {
            when (requestCode) {
                2345 -> pickImages()
                2346 -> pickDocuments()
                2347 -> {
                    if (mAdapterItem != null && viewModel.isDownloadEnabled()) {
                        mAdapterItem?.setStoragePermissionGranted(true)
                        mAdapterItem?.notifyItemRangeChanged(0, mAdapterItem!!.itemCount)
                    }
                }
            }
        }
    }

    /**
     * Opens the photo picker with up to 20 files, camera support and name sorting; the picked
     * files come back through onActivityResult.
     */
    fun pickImages() {
        PickerBuilder.instance.setMaxCount(20).setSelectedFiles(ArrayList<Uri>()).enableCameraSupport(true).sortDocumentsBy(SortType.NAME).setActivityTheme(R.style.FilePickerTheme).pickPhoto(this)
    }

    /**
     * Same settings as pickImages, but opens the file picker.
     */
    fun pickDocuments() {
        PickerBuilder.instance.setMaxCount(20).setSelectedFiles(ArrayList<Uri>()).enableCameraSupport(true).sortDocumentsBy(SortType.NAME).setActivityTheme(R.style.FilePickerTheme).pickFile(this)
    }

    /**
     * Builds the menu once per view setup; showSortMenu only shows it.
     */
    fun setupSortMenu() {
        mPopup = PopupMenu(requireContext(), sectionBinding.llSortType)
        mPopup?.inflate(R.menu.menu_sort)
        mPopup?.setOnMenuItemClickListener { onSortItemClicked(it) }
    }

    /**
     * The arguments are read only when the host is a Listener, with free mode and folder 0 as
     * defaults. Any other host throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            mListener = context
            mBatchBaseModel = requireArguments().getParcelable(PARAM_BATCH)
            mBatchCoownerSettings = requireArguments().getParcelable(PARAM_COWNER_SETTINGS)
            is_free_resources = requireArguments().getBoolean(PARAM_IS_FREE_RESOURCE, true)
            m_selected_folder = requireArguments().getInt(PARAM_FOLDER_ID, 0)
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * The layout is inflated with the fragment's own inflater and not attached to the container.
     * The child bindings and the view model are set up before the view is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = StudyMaterialBinding.inflate(layoutInflater)
        sectionBinding = viewBinding.layoutSection
        searchBinding = viewBinding.llCommonSearchView
        headerBinding = viewBinding.layoutHeader
        val mView = viewBinding.root
        setupViewModel(mView)
        return mView
    }

    /**
     * Unregisters the folder receiver, drops the host, and disposes the rx bus and search
     * subscriptions that are still active.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mBrAddedFolder)
        mListener = null
        batchNameChangeEventDisposable?.takeIf { !it.isDisposed }?.dispose()
        mPublishSearchQuery?.takeIf { !it.isDisposed }?.dispose()
        super.onDestroy()
    }

    /**
     * 456 and 123 reload the list, and 123 also tracks a new batch folder. 233 and 234 carry
     * picked photos and documents to upload. 1234 carries the edited tag list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == 456 && resultCode == RESULT_OK -> {
                fetchMaterials(true)
            }
            requestCode == 123 && resultCode == RESULT_OK -> {
                if (data?.getBooleanExtra("IS_BATCH_NEW_FOLDER", false) == true) {
                    trackEvent("batch_study_material_added", "Add New Folder")
                }
                fetchMaterials(true)
            }
            requestCode == 233 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS") != null
                        && (data.getStringArrayListExtra("SELECTED_PHOTOS")?.size ?: 0) > 0) {

                        // Add events are tracked only for tutors.
                        if (viewModel.isTutor()) trackEvent("batch_study_material_added", "Photo")

                        val paths = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                        // The previous pending list is cleared, so only this selection is
                        // uploaded.
                        m_list_images.clear()
                        if (paths != null) {
                            paths.forEach { m_list_images.add(FileUtils.createAttachment(it.toString(), requireContext())) }
                            uploadAttachments()
                        }
                    }
                }
            }
            requestCode == 234 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS") != null
                        && (data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")?.size ?: 0) > 0) {

                        // Add events are tracked only for tutors.
                        if (viewModel.isTutor()) trackEvent("batch_study_material_added", "Document")

                        val paths = data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")
                        // The previous pending list is cleared, so only these documents are
                        // uploaded.
                        m_list_images.clear()
                        if (paths != null) {
                            paths.forEach { m_list_images.add(FileUtils.createAttachment(it.toString(), requireContext())) }
                            uploadAttachments()
                        }
                    }
                }
            }
            // The reload reads the new tagsSelectableList through getSelectedTagsFilter. The flag
            // is then recomputed from the selections, reported to the host and shown through the
            // filter icon.
            requestCode == 1234 -> {
                if (resultCode == RESULT_OK) {
                    val tags = data?.getParcelableArrayListExtra<NameId>("PARAM_ITEMS") ?: arrayListOf()
                    tagsSelectableList = tags
                    updateSelectedTags(tags)
                    reloadMaterials()
                    tagSelectedGlobal = false
                    for (id in tagsSelectableList) {
                        if (id.isSelected) {
                            tagSelectedGlobal = true
                            break
                        }
                    }
                    mListener?.onFilterApplied(tagSelectedGlobal)
                    if (tagSelectedGlobal) sectionBinding.ivFilter.setBackgroundResource(R.drawable.ic_filter_green_dot_color_stroke)
                    else sectionBinding.ivFilter.setBackgroundResource(R.drawable.ic_filter_outline)
                }
            }
        }
    }

    /**
     * The external link option (type 4) is offered only at batch top level when no link exists.
     * Folder (1), image (2) and document (3) options are always listed once the host allows
     * actions.
     */
    fun showAddOptions() {
        if (mListener?.isActionAllowed() == true) {
            val items = ArrayList<MyBottomSheetDTO>()

            if (!is_free_resources && m_selected_folder == 0
                && (m_study_material == null || TextUtils.isEmpty(m_study_material?.batchStudyMaterialUrl))) {
                items.add(MyBottomSheetDTO(getString(R.string.label_study_material_add_external_link), R.drawable.ic_link, 4))
            }
            items.add(MyBottomSheetDTO(getString(R.string.label_study_material_add_new_folder), R.drawable.ic_folder_plus, 1))
            items.add(MyBottomSheetDTO(getString(R.string.label_upload_image), R.drawable.ic_upload_image, 2))
            items.add(MyBottomSheetDTO(getString(R.string.label_study_material_upload_document), R.drawable.ic_upload_documents, 3))
            addMaterialSheet?.showOptions(items, "ADD_STUDY_MATERIAL_SHEET")
        }
    }

    /**
     * Types 1 to 3 need camera and storage. When a grant is missing they ask with codes 1, 2345
     * and 2346, and only the last two continue in onPermissionResult. Type 4 opens an empty link
     * dialog in create mode.
     */
    override fun onBottomSheetItemClicked(myBottomSheetDTO: MyBottomSheetDTO, tag: String?) {
        when (tag) {
            "ADD_STUDY_MATERIAL_SHEET" -> {
                addMaterialSheet?.let { if (it is BottomSheetDialogFragment) it.dismiss() }
                when (myBottomSheetDTO.type) {
                    1 -> {
                        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            openNewFolder(1, null)
                        else {
                            val permissions = viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                            askPermissions(1, *permissions)
                        }
                    }
                    2 -> {
                        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            pickImages()
                        else {
                            val permissions = viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                            askPermissions(2345, *permissions)
                        }
                    }
                    3 -> {
                        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            pickDocuments()
                        else {
                            val permissions = viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                            askPermissions(2346, *permissions)
                        }
                    }
                    4 -> showExternalLinkDialog("", false)
                }
            }
        }
    }

    /**
     * Action 1 creates a folder under m_selected_folder. The batch id is -1 when there is no batch
     * model. Both actions return with request 123, which reloads the list.
     */
    fun openNewFolder(actionType: Int, folder: FolderModel?) {
        when (actionType) {
            1 -> {
                startActivityForResult(
                    Intent(requireActivity(), NewFolderActivity::class.java)
                        .putExtra("PARAM_TYPE", 1)
                        .putExtra(PARAM_FILTER_VISIBLE, viewModel.isFilterVisible())
                        .putExtra("PARAM_BATCH_RESOURCE_ID", if (mBatchBaseModel != null) mBatchBaseModel?.batchId else -1)
                        .putExtra("PARAM_PARENT_FOLDER", m_selected_folder),
                    123
                )
            }
            4 -> {
                startActivityForResult(
                    Intent(requireActivity(), NewFolderActivity::class.java)
                        .putExtra("PARAM_TYPE", 5)
                        .putExtra("PARAM_BATCH_RESOURCE_ID", if (mBatchBaseModel != null) mBatchBaseModel?.batchId else -1)
                        .putExtra("PARAM_PARENT_FOLDER", -1)
                        .putExtra("PARAM_ID", folder?.id)
                        .putExtra("PARAM_NAME", folder?.name)
                        .putExtra(PARAM_FILTER_VISIBLE, viewModel.isFilterVisible())
                        .putParcelableArrayListExtra("PARAM_TAGS", folder?.tags),
                    123
                )
            }
        }
    }

    /**
     * Opens the stored link in the in-app web view; nothing happens without a URL.
     */
    fun onExternalLinkClicked() {
        val model = m_study_material
        if (model != null && !TextUtils.isEmpty(model.batchStudyMaterialUrl)) {
            val intent = Intent(requireActivity(), CommonWebViewActivity::class.java)
            intent.putExtra("PARAM_URL", m_study_material?.batchStudyMaterialUrl)
            startActivity(intent)
        }
    }

    /**
     * Blank input is ignored and the dialog stays open. isEdit is sent to the view model and comes
     * back as the second element of the external link result, which decides the toast.
     */
    fun showExternalLinkDialog(url: String, isEdit: Boolean) {
        val instance = CommonInputDialog.newInstance(
            getString(R.string.enter_study_material_link),
            getString(R.string.cancel),
            getString(R.string.save),
            getString(R.string.please_url_here),
            false,
            url
        )
        instance.setListener(object : InputDialogListener {
            override fun onNegativeClick(p0: String) {
                instance.setInputText("")
                instance.dismiss()
            }
            override fun onPositiveClick(p0: String) {
                if (p0.hasText()) {
                    if (viewModel.isTutor()) trackEvent("batch_study_material_added", "Add External Link")
                    viewModel.updateExternalLink(mBatchBaseModel?.batchCode, p0, isEdit)
                    instance.setInputText("")
                    instance.dismiss()
                }
            }
        })
        instance.show(childFragmentManager, CommonInputDialog.TAG)
    }

    /**
     * Shows the Edit and Delete menu for the external link, only when the host allows actions.
     */
    fun showOptionsMenu() {
        if (mListener?.isActionAllowed() == true) {
            val popupMenu = android.widget.PopupMenu(requireContext(), viewBinding.ivMoreOptions)
            popupMenu.menuInflater.inflate(R.menu.menu_two_options, popupMenu.menu)
            popupMenu.menu.findItem(R.id.option_1).setTitle(R.string.edit)
            popupMenu.menu.findItem(R.id.option_2).setTitle(R.string.delete)
            popupMenu.setOnMenuItemClickListener { onExternalLinkOptionSelected(it) }
            popupMenu.show()
        }
    }

    /**
     * Edit reopens the link dialog with the current URL. Delete sends an empty link after
     * confirmation, which observeExternalLink reports as removed. Every item returns true.
     */
    fun onExternalLinkOptionSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.option_1) {
            showExternalLinkDialog(m_study_material?.batchStudyMaterialUrl ?: "", true)
        } else if (item.itemId == R.id.option_2) {
            ConfirmDialog(requireContext(), 3,
                R.drawable.ic_delete_dialog,
                getString(R.string.remove_confirmation),
                getString(R.string.are_you_sure_wanna_remove_external_link),
                getString(R.string.yes_remove),
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onPositiveClick(which: Int) {
                        viewModel.updateExternalLink(mBatchBaseModel?.batchCode, "", false)
                    }
                    override fun onNegativeClick(which: Int) {}
                }, true, getString(R.string.cancel_caps), true
            ).show()
        }
        return true
    }

    /**
     * Adds the tutor id for tutors, the batch id and name when present, the attachment type only
     * for add events, and the screen name by mode. Any exception while building or sending is
     * logged, not thrown.
     */
    fun trackEvent(eventName: String, attachmentType: String = "") {
        try {
            val props = HashMap<String, Any>()
            if (viewModel.isTutor()) props["tutor_id"] = viewModel.getCurrentUser().id
            mBatchBaseModel?.let { props["batch_id"] = it.batchId }
            mBatchBaseModel?.name?.let { props["batch_name"] = it }
            if (eventName == "batch_study_material_added") props["attachment_type"] = attachmentType
            props["screen_name"] = if (is_free_resources) "free_study_material_screen" else "batch_study_material_screen"
            Analytics.sendEvent(eventName, props, requireContext())
        } catch (e: java.lang.Exception) {
            ActivityUtils.logException(e)
        }
    }
}
