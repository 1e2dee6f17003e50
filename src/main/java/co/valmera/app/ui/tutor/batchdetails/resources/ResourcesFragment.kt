/*
 * Shows a paged list of folders and videos, either for a batch or for free study material, and
 * lets permitted users add, rename, hide, delete, open and share them. The arguments packed by
 * newInstance are copied into ResourcesViewModel in initViews, and every load goes through
 * loadResources, while reloadResources empties the adapter and resets the view model before
 * loading again. Results come back through the LiveData observers set up in observeViewModel. Each
 * observer maps LOADING, SUCCESS and ERROR to the loading indicator, to adapter updates or to an
 * error message, and successful deletes, visibility changes and folder deletes trigger a full
 * reload. Child screens started for a result are matched in onActivityResult, which reloads the
 * list or applies the chosen tag filter. viewModel must be assigned in onCreateView before
 * initViews runs, because the lazy adapter and every permission check read it.
 */
package co.valmera.app.ui.tutor.batchdetails.resources

import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.data.model.resources.ResourceRenameModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.BottomSheetOptionsBinding
import databinding.FragmentResourcesBinding
import dialogs.ConfirmDialog
import extensions.hide
import extensions.isFlagOn
import extensions.hasText
import extensions.isYoutubeType
import extensions.orFalse
import extensions.show
import helpers.DeeplinkNavigator
import listeners.ConfirmDialogListener
import listeners.InputDialogListener
import helpers.ActivityUtils
import resource.ApiError
import rebus.permissionutils.PermissionEnum
import resourcelist.ResourceListAdapter
import resourcelist.ResourcesViewModel
import sharedialog.ShareDialog
import sharing.ShareListener

/**
 * Acts as the adapter's ResourceListener and the share dialog's ShareListener, so row actions and
 * share callbacks from those components arrive in this class.
 */
class ResourcesFragment : BaseFragment(), ResourceListAdapter.ResourceListener, ShareListener {

    /**
     * Inflated in onCreateView; because it is lateinit, touching it before then throws.
     */
    private lateinit var binding: FragmentResourcesBinding
    /**
     * Set in onAttach only when the host activity implements Listener. While it is null, every
     * owner-only action sees isBatchOwner() as null, which orFalse or the == true checks turn into
     * "not owner", so the action does nothing.
     */
    private var listener: Listener? = null
    /**
     * Assigned in onCreateView. loadResources checks isInitialized so that a call made before that
     * point does nothing.
     */
    private lateinit var viewModel: ResourcesViewModel
    private var sortMenu: PopupMenu? = null
    /**
     * Starts as true and is replaced in onCreateView by the organization's upload flag. Together
     * with the role checks, it decides whether the add header is shown.
     */
    private var isBatchVideoUploadEnabled = true

    /**
     * Built on first access, which is setupRecyclerView inside initViews, after the batch details
     * have been copied into the view model. The fourth argument is true when there are no batch
     * details. The fifth is evaluated once at creation, so its value is captured at that moment.
     */
    private val adapter: ResourceListAdapter by lazy {
        ResourceListAdapter(
            ArrayList(),
            ArrayList(),
            this,
            viewModel.batchDetails() == null,
            canManageResources()
        )
    }

    /**
     * Built only the first time it is shown, either from the add button or from
     * showAddResourceDialog.
     */
    private val addResourceDialog: BottomSheetDialog by lazy {
        createAddResourceDialog()
    }

    /**
     * Callbacks to the host activity: readiness after initViews, the ownership check used by add,
     * delete, visibility and folder actions, and the filter state after tags are chosen.
     */
    interface Listener {
        fun onResourcesReady()
        fun isBatchOwner(): Boolean
        fun setFilterApplied(isApplied: Boolean)
    }

    companion object {
        /**
         * Stores each parameter under the bundle key that initViews reads back. visibility
         * defaults to true and travels as PARAM_FILTER_VISIBLE.
         */
        fun newInstance(
            model: BatchBaseModel?,
            batchCoownerSettings: BatchCoownerSettings?,
            isFreeResource: Boolean,
            id: Int,
            visibility: Boolean = true
        ): ResourcesFragment {
            val fragment = ResourcesFragment()
            val args = Bundle()
            args.putParcelable("PARAM_BATCH_DETAILS", model)
            args.putParcelable("PARAM_CO_OWNER_SETTINGS", batchCoownerSettings)
            args.putBoolean("PARAM_FREE_RESOURCE", isFreeResource)
            args.putBoolean("PARAM_FILTER_VISIBLE", visibility)
            args.putInt("PARAM_ID", id)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Copies the arguments into the view model first, because the add-button decision, the adapter
     * flags and loadResources below all read those values.
     */
    override fun initViews(mView: View) {
        viewModel.setBatchDetails(arguments?.getParcelable<BatchBaseModel>("PARAM_BATCH_DETAILS"))
        viewModel.setCoownerSettings(arguments?.getParcelable<BatchCoownerSettings>("PARAM_CO_OWNER_SETTINGS"))
        // The Elvis defaults only apply when arguments is null; otherwise getBoolean and getInt
        // already fall back to false and 0.
        viewModel.setFreeResource(arguments?.getBoolean("PARAM_FREE_RESOURCE", false) ?: false)
        viewModel.setResourceId(arguments?.getInt("PARAM_ID", 0) ?: 0)
        viewModel.setFilterVisible(
            arguments?.getBoolean(
                "PARAM_FILTER_VISIBLE",
                true
            ) ?: true
        )

        with(binding) {
            layoutSection.sortLabel.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorSecondaryText
                )
            )
        }

        setupSortMenu()
        setupSearch()

        // For free material, the button needs a visible folder plus uploads enabled; for a batch,
        // it needs the tutor role plus uploads enabled. For example, a tutor whose organization
        // has uploads off gets false, so the header is hidden.
        val shouldShowAddButton =
            if (viewModel.isFreeResource()) viewModel.isFolderVisible() && isBatchVideoUploadEnabled
            else viewModel.isTutor() && isBatchVideoUploadEnabled


        if (shouldShowAddButton) {
            with(binding) {
                layoutHeader.llItemAnnouncementsHeader.show()
                tvEmptySubMsg.show()
            }
        } else {
            // When the add header is hidden and the view model reports no resources, the empty
            // state is shown straight away with the child-account message, and the banner and
            // search box are hidden.
            if (viewModel.hasNoResources()) {
                with(binding) {
                    llNoResources.show()
                    layoutSection.banner.hide()
                    llCommonSearchView.layoutSearchContainer.hide()
                    tvEmptyMsg.setText(R.string.this_will_only_accessible_by_your_childs_account)
                }
            }
            binding.tvEmptySubMsg.hide()
            binding.layoutHeader.llItemAnnouncementsHeader.hide()
        }

        // Batch resources are visible to the whole batch, so the header text says so; free
        // material keeps the layout's text.
        if (!viewModel.isFreeResource()) {
            binding.layoutHeader.visibleText.setText(R.string.file_will_be_visible_all_students_in_batch)
        }

        // Loads the next page once the list has been scrolled to its end
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener {
            val view = binding.recyclerView
            // The distance between the recycler's bottom edge and the bottom of the visible scroll
            // area. For example, a bottom at 2400 with a height of 800 and scrollY of 1600 gives
            // 0, which means the end has been reached. Only an exact 0 triggers a load.
            val diff = view.bottom - (binding.scrollView.height + binding.scrollView.scrollY)

            if (diff == 0) {
                // Scroll events keep firing while the user stays at the end. The isLoadingPage
                // check stops duplicate page requests, and hasMorePages stops requests past the
                // last page.
                if (!viewModel.isLoadingPage() && viewModel.hasMorePages()) {
                    loadResources()
                }
            }
        }

        binding.swipeRefresh.setOnRefreshListener {
            // A pull is ignored while a load is already running, so two loads never run at the
            // same time.
            if (!isLoading()) {
                binding.swipeRefresh.isRefreshing = true
                reloadResources()
            }
        }

        // The default order is by creation date, the same field the "recently added" menu option
        // sets.
        viewModel.setSortField(AppConstants.SortField.CREATED_AT.value)
        binding.layoutSection.totalText.setText(R.string.total)

        // The tag filter is offered only for batch resources.
        if (viewModel.isFreeResource()) {
            binding.layoutSection.llFilter.hide()
        }

        setupHelpVideos()
        setupRecyclerView()
        // Observers and click handlers are registered before the host is told the fragment is
        // ready.
        observeViewModel()
        listener?.onResourcesReady()
    }

    /**
     * Each text change is pushed into the view model's searchSubject, and the view model decides
     * when to query. The tvSearch label is hidden while the SearchView is open and shown again
     * when it closes or collapses.
     */
    private fun setupSearch() {
        val searchPlate = binding.llCommonSearchView.searchView.findViewById<View>(R.id.search_plate)
        searchPlate.setBackgroundColor(resources.getColor(R.color.white))

        binding.llCommonSearchView.searchView.setOnCloseListener {
            binding.llCommonSearchView.tvSearch.show()
            // Returning false keeps the SearchView's default close handling.
            false
        }

        binding.llCommonSearchView.searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting is not handled separately, because every change has already been sent
                // through onQueryTextChange.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                viewModel.searchSubject().onNext(newText)
                return true
            }
        })

        binding.llCommonSearchView.searchView.setOnSearchClickListener {
            binding.llCommonSearchView.tvSearch.hide()
        }

        binding.llCommonSearchView.searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (binding.llCommonSearchView.searchView.query.toString().isEmpty()) {
                    binding.llCommonSearchView.searchView.onActionViewCollapsed()
                    binding.llCommonSearchView.tvSearch.show()
                }
            }
        }
    }

    /**
     * Builds a two-option sheet. The folder option opens NewFolderActivity as type 2 for free
     * material, or as type 3 for a batch owner with edit permission. The video option requires
     * owner plus edit permission; it logs an analytics event and then starts AddResourceActivity
     * with request code 4400, whose OK result reloads the list in onActivityResult.
     */
    private fun createAddResourceDialog(): BottomSheetDialog {
        val dialog = BottomSheetDialog(requireContext())
        val bindingDialog = BottomSheetOptionsBinding.inflate(layoutInflater)
        val tv1 = bindingDialog.tvOption1
        val tv2 = bindingDialog.tvOption2
        val cancel = bindingDialog.tvCancel
        val header = bindingDialog.llHeader

        header.hide()

        tv1.setText(R.string.label_study_material_add_new_folder)
        tv2.setText(R.string.new_video)

        tv1.show()
        tv2.show()

        tv1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_folder, 0, 0, 0)
        tv2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_video, 0, 0, 0)

        tv1.setOnClickListener {
            viewModel.setAddDialogVisible(true)
            dialog.dismiss()

            if (viewModel.isFreeResource()) {
                openNewFolder(2)
            } else if (listener?.isBatchOwner() == true) {
                if (hasEditPermission()) {
                    openNewFolder(3)
                } else {
                    showMessage(R.string.owner_access_error)
                }
            }
        }

        tv2.setOnClickListener {
            viewModel.setAddDialogVisible(true)
            dialog.dismiss()

            if (listener?.isBatchOwner().orFalse()) {
                if (hasEditPermission()) {
                    // Any exception while building or logging the analytics event is only logged,
                    // and the activity below still opens.
                    try {
                        val hashMap = hashMapOf<String, Any>()
                        // The event is logged only when batch details exist, and tutor_id is added
                        // only for tutors.
                        viewModel.batchDetails()?.let { batch ->
                            hashMap["batch_id"] = batch.batchId
                            hashMap["batch_name"] = batch.name

                            if (viewModel.isTutor()) {
                                hashMap["tutor_id"] = viewModel.tutor().id
                            }

                            Analytics.logEvent(
                                "batch_video_add_new_click",
                                hashMap,
                                requireContext()
                            )
                        }
                    } catch (e: Exception) {
                        ActivityUtils.logException(e)
                    }

                    val intent = Intent(activity, AddResourceActivity::class.java).apply {
                        putExtra("param_batch_details", viewModel.batchDetails())
                        putExtra("PARAM_FREE_RESOURCE", viewModel.isFreeResource())
                        putExtra("PARENT_FOLDER_ID", viewModel.parentFolderId())
                        putExtra("PARAM_FILTER_VISIBLE", viewModel.isFilterVisible())
                    }

                    // 4400 is matched in onActivityResult, which reloads the list and may show a
                    // share dialog for the new video.
                    startActivityForResult(intent, 4400)
                } else {
                    showMessage(R.string.owner_access_error)
                }
            }
        }

        cancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(bindingDialog.root)
        // The flag is reset to false when the sheet is built; each option click sets it to true
        // before dismissing.
        viewModel.setAddDialogVisible(false)

        return dialog
    }

    /**
     * Both sort options go through reloadResources, so paging restarts under the new order instead
     * of appending to rows sorted the old way.
     */
    private fun setupSortMenu() {
        context

        sortMenu = PopupMenu(context, binding.layoutSection.sortLabel).also { pm ->
            pm.inflate(R.menu.menu_sort)
            pm.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.sort_option_recently_added -> {
                        viewModel.setSortField(AppConstants.SortField.CREATED_AT.value)
                        reloadResources()
                        return@setOnMenuItemClickListener true
                    }

                    R.id.sort_option_name -> {
                        // The name sort uses the NAME field for free material and the TITLE field
                        // for batch resources.
                        if (viewModel.isFreeResource()) {
                            viewModel.setSortField(AppConstants.SortField.NAME.value)
                        } else {
                            viewModel.setSortField(AppConstants.SortField.TITLE.value)
                        }

                        reloadResources()
                        return@setOnMenuItemClickListener true
                    }
                }

                // Other menu ids are reported as not handled.
                return@setOnMenuItemClickListener false
            }
        }
    }

    private fun setupRecyclerView() {
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(getBaseActivity())
        binding.recyclerView.adapter = adapter
    }

    /**
     * Picks the load to run. With no batch details it loads those first. A tutor loads tutor
     * resources. A student loads student resources unless the view model reports none, in which
     * case the indicators are simply stopped. Every branch then marks the data as loaded.
     */
    override fun loadResources() {
        if (::viewModel.isInitialized) {
            if (viewModel.batchDetails() == null) {
                viewModel.loadBatchDetails()
            } else if (viewModel.isTutor()) {
                viewModel.loadTutorResources()
            } else if (!viewModel.hasNoResources()) {
                viewModel.loadStudentResources()
            } else {
                hideLoading()
                binding.swipeRefresh.isRefreshing = false
            }

            setDataLoaded(true)
        }
    }

    /**
     * showResources only adds folders and videos to the adapter, so the adapter is emptied first.
     * refreshData comes before loadResources so the next request starts from a fresh state.
     */
    private fun reloadResources() {
        adapter.clearItems()
        viewModel.refreshData()
        loadResources()
    }

    /**
     * Wires the header buttons and subscribes to every view model stream, using the fragment
     * itself as the lifecycle owner.
     */
    private fun observeViewModel() {
        binding.layoutSection.sortButton.setOnClickListener {
            sortMenu?.show()
        }
        // The filter button first loads tags; when tagsLiveData succeeds, the tag picker opens.
        binding.layoutSection.llFilter.setOnClickListener { viewModel.loadTags() }

        binding.layoutHeader.addButton.setOnClickListener {
            if (listener?.isBatchOwner().orFalse()) {
                // The add sheet opens only for batch owners; showAddResourceDialog opens it
                // without this check.
                addResourceDialog.show()
            }
        }

        binding.llCommonSearchView.searchIcon.setOnClickListener {
            // The search view is expanded only from its iconified state, so taps while it is open
            // change nothing.
            if (binding.llCommonSearchView.searchView.isIconified) {
                binding.llCommonSearchView.tvSearch.hide()
                binding.llCommonSearchView.searchView.isIconified = false
            }
        }

        // Any reload request from the view model empties and refetches the list.
        viewModel.reloadEvent().observe(this) {
            reloadResources()
        }

        // On success, each page is appended through showResources and the swipe spinner is
        // stopped. On error, a message is shown only when the error is an ApiError carrying an
        // exception.
        viewModel.resourcesLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    binding.swipeRefresh.isRefreshing = false
                    (it.data as FreeResourceV2ApiModel?)?.let { response ->
                        showResources(response)
                    }
                    // The help video comes with the resources.
                    setupHelpVideos()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    binding.swipeRefresh.isRefreshing = false
                    (it.error as? ApiError)?.exception?.let { error ->
                        onError(error.getErrorMessage())
                    }
                }

                else -> {}
            }
        }

        // The rename result carries the row position, so only that row is updated and nothing is
        // reloaded.
        viewModel.renameLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    (it.data as ResourceRenameModel?)?.let { response ->
                        adapter.renameItem(response.updatedName, response.renamedItemPosition)
                        showToast(response.responseMessage)
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    (it.error as? ApiError)?.exception?.let { error ->
                        onError(error.getErrorMessage())
                    }
                }

                else -> {}
            }
        }

        // The tag picker opens only when tags were actually returned; null data just hides the
        // loader.
        viewModel.tagsLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    if (it.data != null) {
                        openSelectTags()
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    (it.error as? ApiError)?.exception?.let { error ->
                        onError(error.getErrorMessage())
                    }
                }

                else -> {}
            }
        }

        // After a successful delete, the whole list is refetched instead of removing one row.
        viewModel.deleteLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    showMessage(R.string.deleted_successfully)
                    reloadResources()
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    (it.error as? ApiError)?.exception?.let { error ->
                        onError(error.getErrorMessage())
                    }
                }

                else -> {}
            }
        }

        // The data is taken as "now active": true shows the made-active message, while false or
        // null shows the made-inactive one. Both then reload the list.
        viewModel.visibilityLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    onVisibilityToggled(it.data == true)
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    (it.error as? ApiError)?.exception?.let { error ->
                        onError(error.getErrorMessage())
                    }
                }

                else -> {}
            }
        }

        // The list reloads only when the result is exactly true.
        viewModel.folderDeleteLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showLoading()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    if (it.data == true) {
                        refreshAfterUpdate()
                    }
                }

                ResourceStatus.ERROR -> {
                    hideLoading()
                    (it.error as? ApiError)?.exception?.let { error ->
                        onError(error.getErrorMessage())
                    }
                }

                else -> {}
            }
        }
    }

    // region - interactions
    override fun onPermissionResult(requestCode: Int, allGranted: Boolean) {
        // Only a message is shown when any requested permission is denied; nothing is retried.
        if (allGranted.not()) {
            showMessage(R.string.storage_permission_for_announcements)
        }
    }

    /**
     * Only the paging state is reset here; this method starts no load itself.
     */
    override fun onRetry() {
        viewModel.resetPaging()
    }

    /**
     * The overrides in this region answer the adapter's questions by delegating to the view model.
     */
    override fun checkPermissions(vararg permissions: String): Array<PermissionEnum> {
        return viewModel.checkPermissions(*permissions)
    }

    override fun getSearchText(): String? {
        return viewModel.searchText()
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return viewModel.organization()
    }

    override fun isTutor(): Boolean {
        return viewModel.isTutor()
    }

    override fun isFilterVisible(): Boolean {
        return viewModel.isFilterVisible()
    }

    /**
     * Same as reloadResources; used after a successful folder delete.
     */
    private fun refreshAfterUpdate() {
        reloadResources()
    }

    /**
     * Public entry for the host to open the add sheet. Unlike the add button, it does not check
     * isBatchOwner.
     */
    fun showAddResourceDialog() {
        addResourceDialog.show()
    }

    // region - resources
    private fun showResources(response: FreeResourceV2ApiModel) {
        // Folders are added before videos for each page, and a null data, folders or videos part
        // adds nothing.
        response.data?.let { data ->
            data.folders?.let { adapter.addFolders(it) }
            data.videos?.let { adapter.addVideos(it) }
        }

        // The item count covers every row added since the last clear, not only this page, so the
        // empty state appears only when nothing has been loaded at all.
        if (adapter.getItemCount() < 1) {
            binding.layoutSection.banner.hide()
            binding.llNoResources.show()
            binding.llCommonSearchView.layoutSearchContainer.hide()
            // Shows the add header for a tutor with edit permission and uploads on, or for a
            // free-material tutor with uploads on. For example, a batch tutor who is neither owner
            // nor permitted co-owner fails both, so the header is hidden.
            if ((viewModel.isTutor() && hasEditPermission() && isBatchVideoUploadEnabled).or(
                    (viewModel.isFreeResource()).and(
                        viewModel.isTutor()
                    ) && isBatchVideoUploadEnabled))
            {
                binding.tvEmptySubMsg.show()
                binding.layoutHeader.llItemAnnouncementsHeader.show()
            } else {
                binding.tvEmptyMsg.setText(R.string.not_videos)
                binding.tvEmptySubMsg.hide()
                binding.layoutHeader.llItemAnnouncementsHeader.hide()
            }

            // With a filter applied, the banner stays visible even on an empty result, so the
            // total, usually 0, explains why nothing is listed.
            if (viewModel.isFilterApplied()) {
                binding.layoutSection.banner.show()
                // The total is foldersCount + videoCount, with null counted as 0; for example, 3
                // folders and 12 videos show 15.
                binding.layoutSection.totalText.text = getString(
                    R.string.total_x, (response.data?.foldersCount
                        ?: 0) + (response.data?.videoCount ?: 0)
                )
            }

            // A search with no hits shows "no results" and keeps the search box visible so the
            // query can be changed. Otherwise the plain empty message is used, replacing the one
            // set above.
            if (viewModel.searchText().hasText()) {
                binding.tvEmptyMsg.setText(R.string.no_results_found)
                binding.llCommonSearchView.layoutSearchContainer.show()
            } else {
                binding.tvEmptyMsg.setText(R.string.not_videos)
            }

        } else {
            if (response.data != null) {
                binding.layoutSection.banner.show()
                binding.layoutSection.totalText.text = getString(
                    R.string.total_x, (response.data?.foldersCount
                        ?: 0) + (response.data?.videoCount ?: 0)
                )
            }

            binding.llNoResources.hide()
            binding.llCommonSearchView.layoutSearchContainer.show()

            // Unlike in initViews, the batch case here also requires edit permission, so a tutor
            // without rights loses the header once data arrives.
            val showAddHeader =
                if (viewModel.isFreeResource()) viewModel.isFolderVisible() && isBatchVideoUploadEnabled
                else viewModel.isTutor() && hasEditPermission() && isBatchVideoUploadEnabled

            if (showAddHeader) {
                binding.layoutHeader.llItemAnnouncementsHeader.show()
            } else {
                binding.layoutHeader.llItemAnnouncementsHeader.hide()
            }
        }
    }

    /**
     * Guests are sent to login first. After that, YouTube types are checked before EXO_HOSTED, and
     * any other type falls through to PlayVideoActivity.
     */
    override fun onResourceClick(resourceItem: ResourceItem) {
        if (viewModel.isGuest()) {
            openGuestLogin()
            return
        }

        if (resourceItem.type.isYoutubeType()) {
            // The batch id and the "Batch" type are passed only when batch details exist;
            // otherwise both are null.
            val batchId: String?
            val batchType: String?

            if (viewModel.batchDetails() != null) {
                batchId = viewModel.batchDetails()?.batchId?.toString()
                batchType = "Batch"
            } else {
                batchId = null
                batchType = null
            }

            // The first flag is true only when the type equals YOUTUBE_HTML. Speed control is
            // enabled only when the item's value equals TriState YES.
            startActivity(
                YTPlayerActivity.createIntent(
                    requireContext(),
                    resourceItem.type?.contentEquals(CurrencyFormatter.VideoType.YOUTUBE_HTML.type)
                        ?: false,
                    resourceItem.speedControl == AppConstants.TriState.YES.value,
                    resourceItem.key,
                    batchId, batchType, resourceItem.id, buildShareData(resourceItem)
                )
            )
            return
        }

        if (resourceItem.type == CurrencyFormatter.VideoType.EXO_HOSTED.type) {
            startActivity(
                OnlineExoPlayerActivity.createIntent(
                    requireContext(), ContentBaseModel().apply {
                        this.id = resourceItem.id
                        this.host = resourceItem.host
                        this.url = resourceItem.url
                        this.watermarkUrl = resourceItem.watermarkUrl
                    },
                    2
                )
            )
            return
        }

        openVideoPlayer(resourceItem)
    }

    /**
     * Guests go to login. Owners need edit permission and otherwise see the faculty error, while
     * non-owners get no response.
     */
    override fun onResourceDelete(resourceItem: ResourceItem) {
        if (viewModel.isGuest()) {
            openGuestLogin()
            return
        }

        if (listener?.isBatchOwner().orFalse()) {
            if (hasEditPermission()) {
                showDeleteVideoDialog(resourceItem)
            } else {
                showMessage(R.string.faculty_access_error)
            }
        }
    }

    /**
     * Returns null when the view model has no share data. Otherwise it fills the template's title
     * and key, the organization icon and name when an organization exists, and the share message.
     * If the template is null, shareData is returned without a message.
     */
    private fun buildShareData(resourceItem: ResourceItem): AppSharingData? {
        val shareData = viewModel.shareData() ?: return null
        shareData.templateData()?.let { templateData ->
            templateData.title = resourceItem.title
            templateData.key = resourceItem.key

            if (viewModel.organization() != null) {
                templateData.appIconUrl = viewModel.organization()?.appIconUrl
                templateData.orgName = viewModel.organization()?.orgName
            }

            shareData.setShareMessage(
                viewModel.buildShareMessage(
                    shareData.shareKey(),
                    resourceItem.title,
                    resourceItem.key
                )
            )
        }
        return shareData
    }

    /**
     * Uses the same owner and permission gate as delete but has no guest check.
     */
    override fun onToggleVisibility(resourceItem: ResourceItem) {
        if (listener?.isBatchOwner().orFalse()) {
            if (hasEditPermission()) {
                showVisibilityDialog(resourceItem)
            } else {
                showMessage(R.string.faculty_access_error)
            }
        }
    }

    override fun onShareVideo(resourceItem: ResourceItem) {
        // The share dialog opens only when both share data and its template exist.
        viewModel.shareData()?.let { appShareData ->
            appShareData.templateData()?.let { templateData ->
                templateData.title = resourceItem.title
                templateData.key = resourceItem.key
                appShareData.setShareMessage(
                    viewModel.buildShareMessage(
                        appShareData.shareKey(), resourceItem.title, resourceItem.key
                    )
                )
                val eventParams = hashMapOf<String, Any>()
                eventParams["video_id"] = resourceItem.id
                if (viewModel.hasStudent()) {
                    eventParams["student_id"] = viewModel.student().id
                }
                if (viewModel.isFreeResource()) {
                    eventParams["screen_name"] = "free_study_material_screen"
                } else {
                    eventParams["screen_name"] = "batch_videos_screen"
                }
                showShareDialog(appShareData)
            }
        }

        // The video id is stored and the click event is logged even when no dialog could be shown.
        viewModel.setShareVideoId(resourceItem.id)
        logShareEvent("shareability_share_video_icon_click")
    }

    override fun onRenameResource(resourceItem: ResourceItem, position: Int) {
        showRenameDialog(resourceItem, position)
    }
    // endregion

    // region - folder
    override fun onFolderOpen(folderModel: FolderModel) {
        if (listener?.isBatchOwner().orFalse()) {
            MultilevelFolderDetailsActivity.start(
                requireActivity(),
                folderModel.name,
                folderModel.id,
                viewModel.batchDetails(),
                viewModel.coownerSettings(),
                viewModel.isFreeResource(),
                "ResourcesFragment",
                folderModel.tags,
                viewModel.isFilterVisible()
            )

            requireActivity().overridePendingTransition(
                R.anim.anim_enter_from_right,
                R.anim.anim_exit_to_left
            )
        }
    }

    /**
     * Free material opens the editor as type 5 without any owner check; a batch requires an owner
     * and uses type 6.
     */
    override fun onFolderEdit(folderModel: FolderModel) {
        if (viewModel.isFreeResource()) {
            openNewFolder(5, folderModel)
        } else if (listener?.isBatchOwner().orFalse()) {
            openNewFolder(6, folderModel)
        }
    }

    override fun onFolderDelete(folderModel: FolderModel) {
        // Requires isBatchOwner to be exactly true; a null listener counts as false.
        if (listener?.isBatchOwner() == true) {
            showDeleteFolderDialog(folderModel)
        }
    }
    // endregion

    //region - dialog
    private fun showDeleteVideoDialog(resourceItem: ResourceItem) {
        ConfirmDialog(
            requireContext(),
            4,
            R.drawable.ic_delete_dialog,
            getString(R.string.delete_video),
            getString(R.string.sure_to_delete_video),
            getString(R.string.yes_delete),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(requestCode: Int) {
                    viewModel.deleteResource(resourceItem.id)
                }

                override fun onNegativeClick(requestCode: Int) {
                    //no-op
                }
            }, true, getString(R.string.cancel_caps), true
        ).show()
    }

    /**
     * The input starts with the current title. The row position goes with the request so the
     * rename result can update that single row.
     */
    private fun showRenameDialog(resourceItem: ResourceItem, position: Int) {
        val dialog = CommonInputDialog.newInstance(
            getString(R.string.enter_file_name),
            getString(R.string.cancel),
            getString(R.string.rename),
            getString(R.string.please_enter_name_here), false, resourceItem.title

        )

        dialog.setListener(object : InputDialogListener {
            override fun onNegativeClick(text: String) {
                dialog.dismiss()
            }

            override fun onPositiveClick(text: String) {
                dialog.dismiss()
                viewModel.renameResource(
                    resourceItem,
                    text,
                    position,
                    )
            }
        })

        dialog.show(childFragmentManager, CommonInputDialog.TAG)
    }

    private fun showVisibilityDialog(resourceItem: ResourceItem) {
        // An item counts as visible when isHidden equals TriState NO. The dialog texts and the
        // requested state are the opposite of the current one: a visible item offers "make
        // inactive" and sends false.
        val isVisible =
            resourceItem.isHidden == AppConstants.TriState.NO.value
        val dialog = CommonMessageDialog.newInstance(
            getString(R.string.cancel),
            getString(if (isVisible) R.string.make_inactive else R.string.make_active),
            getString(if (isVisible) R.string.make_video_inactive else R.string.make_video_active),
            getString(if (isVisible) R.string.video_wont_be_visible else R.string.video_will_be_visible)
        )

        dialog.setListener(object : ConfirmDialogListener {
            override fun onNegativeClick() {
                dialog.dismiss()
            }

            override fun onPositiveClick() {
                dialog.dismiss()
                viewModel.setResourceVisibility(
                    resourceItem,
                    isVisible.not()
                )
            }
        })

        dialog.show(childFragmentManager, CommonMessageDialog.TAG)
    }

    /**
     * Free folders are deleted with deleteFreeFolder(id, true) and batch folders with
     * deleteBatchFolder(id). Either result arrives through folderDeleteLiveData.
     */
    private fun showDeleteFolderDialog(folderModel: FolderModel) {
        ConfirmDialog(
            requireContext(),
            4,
            R.drawable.ic_delete_dialog,
            getString(R.string.delete_folder),
            getString(R.string.sure_to_delete_folder),
            getString(R.string.yes_delete),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(requestCode: Int) {
                    if (viewModel.isFreeResource()) {
                        viewModel.deleteFreeFolder(folderModel.id, true)
                    } else {
                        viewModel.deleteBatchFolder(folderModel.id)
                    }
                }

                override fun onNegativeClick(requestCode: Int) {
                    //no-op
                }
            }, true, getString(R.string.cancel_caps), true
        ).show()
    }

    /**
     * This fragment is passed as the ShareListener, so share callbacks come back here.
     */
    private fun showShareDialog(appShareData: AppSharingData) {
        ShareDialog.create(requireContext(), appShareData, this).show()
    }
    //endregion

    //region - others
    private fun logShareEvent(name: String) {
        try {
            Analytics.logEvent(
                name, hashMapOf<String, Any>().apply {
                    this["video_id"] = viewModel.videoId()

                    if (viewModel.hasStudent()) {
                        this["student_id"] = viewModel.student().id
                    }

                    if (viewModel.isFreeResource()) {
                        this["screen_name"] = "free_study_material_screen"
                    } else {
                        this["screen_name"] = "batch_videos_screen"
                    }
                }, requireContext()
            )
        } catch (e: Exception) {
            ActivityUtils.logException(e)
        }
    }

    /**
     * Runs at init and after each successful load. The container is shown only for tutors once a
     * help video exists. The click listener reads the help video at tap time, so it uses the
     * latest data.
     */
    private fun setupHelpVideos() {

        val isHelpVideoLoaded = viewModel.helpVideo() != null

        if (isHelpVideoLoaded && viewModel.isTutor()) {
            binding.llHelpVideos.llHelpVideoContainer.show()
            binding.llHelpVideos.helpVideoButton.text = viewModel.helpVideo()?.buttonText
        } else {
            binding.llHelpVideos.llHelpVideoContainer.hide()
        }

        binding.llHelpVideos.llHelpVideoContainer.setOnClickListener {
            viewModel.helpVideo()?.let { data ->
                DeeplinkNavigator.openHelpVideo(requireActivity(), data)
            }
        }
    }

    /**
     * Tells callers whether the view model holds share data at all; buildShareData returns null in
     * the same case.
     */
    override fun hasShareData(): Boolean {
        return viewModel.shareData() != null
    }

    private fun openVideoPlayer(resourceItem: ResourceItem) {
        val intent = Intent(activity, PlayVideoActivity::class.java)
        // Suggestions are hidden for any non-empty type except YOUTUBE_LIVE. For example,
        // YOUTUBE_LIVE gives false, another type gives true, and an empty type gives false.
        val isHideSuggestion = if (resourceItem.type.isNotEmpty()) {
            resourceItem.type?.contentEquals(CurrencyFormatter.VideoType.YOUTUBE_LIVE.type)
                ?.not() == true
        } else {
            false
        }

        try {
            // Source extras are added only for batch content; an exception while adding them is
            // logged, and the player still opens.
            viewModel.batchDetails()?.let { details ->
                intent.putExtra(
                    "PARAM_SOURCE",
                    "Batch"
                )
                intent.putExtra("PARAM_SOURCE_ID", details.batchId.toString())
            }
        } catch (e: Exception) {
            ActivityUtils.logException(e)
        }

        intent.putExtra("PARAM_IS_HIDE_SUGGESTION", isHideSuggestion)
        intent.putExtra("PARAM_VIDEO_ID", resourceItem.key)
        intent.putExtra("PARAM_VIDEO_RESOURCE_ID", resourceItem.id)
        intent.putExtra("PARAM_SHAREABILITY_DATA", buildShareData(resourceItem))
        startActivity(intent)
    }

    /**
     * Sends the currently selected tags and hides the add option. Request code 1234 brings the new
     * selection back to onActivityResult.
     */
    private fun openSelectTags() {
        startActivityForResult(
            Intent(activity, SelectTagsActivity::class.java).apply {
                putParcelableArrayListExtra(
                    "param_selectable_list",
                    viewModel.selectedTags()
                )
                putExtra("PARAM_SHOW_ADD_OPTION", false)
            },
            1234
        )
    }

    /**
     * The type picks the editor mode. All modes use request code 123, and onActivityResult reloads
     * the list for that code whatever the result. Free modes pass filter visibility, batch modes
     * pass the batch code, and any other type starts nothing.
     */
    private fun openNewFolder(type: Int, folderModel: FolderModel? = null) {
        when (type) {
            2 -> { //free folder add
                startActivityForResult(
                    Intent(activity, NewFolderActivity::class.java)
                        .putExtra("PARAM_TYPE", 2)
                        .putExtra(
                            "PARAM_FILTER_VISIBLE",
                            viewModel.isFilterVisible()
                        )
                        .putExtra("PARAM_PARENT_FOLDER", viewModel.parentFolderId()),
                    123
                )
            }

            3 -> { // batch folder add
                startActivityForResult(
                    Intent(activity, NewFolderActivity::class.java)
                        .putExtra("PARAM_TYPE", 3)
                        .putExtra("PARAM_PARENT_FOLDER", viewModel.parentFolderId())
                        .putExtra(
                            "PARAM_BATCH_RESOURCE",
                            viewModel.batchDetails()?.batchCode
                        ),
                    123
                )
            }

            5 -> { // free folder edit
                startActivityForResult(
                    Intent(activity, NewFolderActivity::class.java)
                        .putExtra("PARAM_TYPE", 5)
                        .putExtra("PARAM_ID", folderModel?.id)
                        .putExtra("PARAM_NAME", folderModel?.name)
                        .putExtra(
                            "PARAM_FILTER_VISIBLE",
                            viewModel.isFilterVisible()
                        )
                        .putExtra("PARAM_PARENT_FOLDER", viewModel.parentFolderId())
                        .putParcelableArrayListExtra(
                            "PARAM_TAGS",
                            folderModel?.tags
                        ),
                    123
                )
            }

            6 -> { // batch folder edit
                startActivityForResult(
                    Intent(activity, NewFolderActivity::class.java)
                        .putExtra("PARAM_TYPE", 6)
                        .putExtra("PARAM_ID", folderModel?.id)
                        .putExtra("PARAM_NAME", folderModel?.name)
                        .putExtra("PARAM_PARENT_FOLDER", viewModel.parentFolderId())
                        .putExtra(
                            "PARAM_BATCH_RESOURCE",
                            viewModel.batchDetails()?.batchCode
                        )
                        .putParcelableArrayListExtra(
                            "PARAM_TAGS",
                            folderModel?.tags
                        ),
                    123
                )
            }
        }
    }
    //endregion

    private fun openGuestLogin() {
        // Opens the login and registration screen through a deeplink, with the guest role passed
        // to the navigator.
        val deeplinkModel = DeeplinkModel().apply {
            screen = "UTIL_LOGIN_REGISTRATION"
            paramOne = "level_0"
        }

        DeeplinkNavigator.navigate(
            requireContext(),
            deeplinkModel,
            AppConstants.UserRole.GUEST.value
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements Listener is kept; any other host leaves listener null.
        if (context is Listener) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Injection must come before ViewModelProvider because it supplies viewModelFactory. The
        // upload flag is read only after viewModel exists.
        binding = FragmentResourcesBinding.inflate(inflater, container, false)
        getFragmentComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[ResourcesViewModel::class.java]
        isBatchVideoUploadEnabled = viewModel.getOrganizationDetails()?.isBatchVideoUploadEnabled.isFlagOn()
        return binding.root
    }

    /**
     * Later hasEditPermission checks read the new settings; the adapter keeps the flag it was
     * built with.
     */
    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        viewModel.setCoownerSettings(coownerSettings)
    }

    fun updateSelectedTags(selectedTags: ArrayList<NameId>) {
        viewModel.setSelectedTags(selectedTags)
    }

    /**
     * The flag chooses between the made-active and made-inactive messages, and the list is
     * reloaded in both cases.
     */
    private fun onVisibilityToggled(success: Boolean) {
        showMessage(getString(if (success) R.string.successfully_made_active else R.string.successsfully_made_inactive))

        reloadResources()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For 4400, only an OK result reloads the list and shows a share dialog when the child
        // screen returned share data.
        if (requestCode == 4400) {
            if (resultCode == Activity.RESULT_OK) {
                reloadResources()
                data?.getParcelableExtra<AppSharingData>("SHAREABILITY_DIALOG_DATA")?.let {
                    showShareDialog(it)
                }
            }
        } else if (requestCode == 1234 && resultCode == Activity.RESULT_OK && data != null) {
            data.getParcelableArrayListExtra<NameId>("PARAM_ITEMS")?.let {
                viewModel.setSelectedTags(it)
                updateSelectedTags(it)
                reloadResources()
            }
            // tagsSelected becomes true as soon as any stored tag is selected. For example, [A
            // unselected, B selected] gives true, and an empty list gives false.
            viewModel.setTagsSelected(false)
            for (item in viewModel.selectedTags()) {
                if (!item.isSelected) continue
                viewModel.setTagsSelected(true)
                break
            }

            if (viewModel.isFilterApplied()) {
                // A dotted filter icon marks an active filter, and the host is told the same
                // state.
                binding.layoutSection.filterDot.setBackgroundResource(R.drawable.ic_filter_green_dot_color_stroke)
            } else binding.layoutSection.filterDot.setBackgroundResource(R.drawable.ic_filter_outline)
            listener?.setFilterApplied(viewModel.isFilterApplied())
        }
        else if (requestCode == 123){
            // For 123, folder changes reload the list even when the editor was cancelled.
            reloadResources()
        }
    }

    override fun formatDuration(duration: String): String? {
        return viewModel.formatDuration(duration)
    }

    override fun hasEditPermission(): Boolean {
        // Free material always allows editing. A batch needs the current user to own the batch (an
        // owner id of -1 is used when there are no batch details) or a co-owner resource
        // permission equal to YES. For example, a co-owner with that permission set to YES passes.
        return viewModel.isFreeResource() || viewModel.isOwnerOf(viewModel.batchDetails()?.ownerId ?: -1) || viewModel.coownerSettings()
            ?.resourceManagementPermission == AppConstants.TriState.YES.value
    }

    private fun canManageResources(): Boolean {
        // Unlike hasEditPermission, free material here also needs a visible folder. The result is
        // read only once, when the adapter is created.
        return viewModel.isOwnerOf(viewModel.batchDetails()?.ownerId ?: -1)
                || viewModel.coownerSettings()
            ?.resourceManagementPermission == AppConstants.TriState.YES.value
                || viewModel.isFolderVisible() && viewModel.isFreeResource()
    }
    //endregion
}
