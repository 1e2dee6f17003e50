/*
 * Holds one resources screen's state and runs its server calls, publishing each call's outcome on
 * its own LiveData. A page is fetched with the current folder, offset, search text, sort field and
 * selected tag ids. A load is refused while another is running or after the last page. Page loads
 * have their own CompositeDisposable, so a reset can drop a page in flight without touching
 * rename, delete, visibility or tag calls. Typed search text is debounced, stored, and then
 * signalled through reloadEvent.
 */
package resourcelist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel
import co.valmera.app.data.model.resources.HelpVideoModel
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.data.model.resources.ResourceRenameModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import rebus.permissionutils.PermissionEnum
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish
import java.util.concurrent.TimeUnit

/**
 * The resources (folders and videos) of one batch, or the free ones when there is no batch: pages
 * of 20 searched, sorted and filtered by tag, and the tutor's rename, delete, visibility and folder
 * delete.
 */
class ResourcesViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    /**
     * Holds page loads only, so resetPaging can cancel a page in flight without cancelling the
     * other actions.
     */
    private val pageLoads = CompositeDisposable()
    private val resources = MutableLiveData<Resource<Any?>>()
    private val rename = MutableLiveData<Resource<Any?>>()
    private val tags = MutableLiveData<Resource<Any?>>()
    private val delete = MutableLiveData<Resource<Any?>>()
    private val visibility = MutableLiveData<Resource<Any?>>()
    private val folderDelete = MutableLiveData<Resource<Any?>>()
    private val reload = MutableLiveData<Unit>()
    private val search = PublishSubject.create<String>()

    private var batch: BatchBaseModel? = null
    private var coownerSettings: BatchCoownerSettings? = null
    private var freeResource = false
    private var resourceId = 0
    private var filterVisible = true
    private var sortField: String = AppConstants.SortField.CREATED_AT.value
    private var searchText: String? = null
    private var selectedTags = ArrayList<NameId>()
    private var tagsSelected = false
    private var addDialogVisible = false
    private var shareVideoId: Int? = null
    /**
     * Count of items (folders plus videos) received so far; the next page starts here.
     */
    private var offset = 0
    /**
     * Together with loadingPage, this guards loadPage against requests while a page is in flight
     * or after the last page.
     */
    private var moreData = true
    private var loadingPage = false
    private var shareData: AppSharingData? = null
    private var helpVideo: HelpVideoModel? = null

    init {
        // Search text waits until 500 ms pass without a change, and is dropped when it equals the
        // previously passed text. An empty string clears the search to null rather than searching
        // for it. Delivery moves to the ui scheduler because reload is set with setValue, which
        // LiveData allows only on the main thread.
        disposables.add(search.debounce(500, TimeUnit.MILLISECONDS).distinctUntilChanged().observeOn(scheduler.ui())
            .subscribe { text ->
                searchText = text.takeIf { it.isNotEmpty() }
                reload.value = Unit
            })
    }

    // Setup

    fun setBatchDetails(batch: BatchBaseModel?) {
        this.batch = batch
    }

    fun batchDetails(): BatchBaseModel? = batch

    fun setCoownerSettings(settings: BatchCoownerSettings?) {
        coownerSettings = settings
    }

    fun coownerSettings(): BatchCoownerSettings? = coownerSettings

    fun setFreeResource(free: Boolean) {
        freeResource = free
    }

    fun isFreeResource(): Boolean = freeResource

    /** The folder whose content is listed (0: the top level). */
    fun setResourceId(id: Int) {
        resourceId = id
    }

    fun setFilterVisible(visible: Boolean) {
        filterVisible = visible
    }

    fun isFilterVisible(): Boolean = filterVisible

    // Role and state

    private fun role(): Int = dataManager.getCurrentUserType()

    /**
     * Each role check asks the data manager afresh, so a role change takes effect without
     * recreating the model.
     */
    fun isTutor(): Boolean = role() == AppConstants.UserRole.TUTOR.value

    fun isGuest(): Boolean = role() == AppConstants.UserRole.GUEST.value

    fun hasStudent(): Boolean = role() == AppConstants.UserRole.STUDENT.value

    fun tutor(): UserBaseModel = dataManager.getCurrentUser()

    fun student(): UserBaseModel = dataManager.getCurrentUser()

    /** Free folders are managed by tutors. */
    fun isFolderVisible(): Boolean = isTutor()

    /** A parent sees no resources: they are only shown in the child's own account. */
    fun hasNoResources(): Boolean = role() == AppConstants.UserRole.PARENT.value

    fun isLoadingPage(): Boolean = loadingPage

    fun hasMorePages(): Boolean = moreData

    fun isFilterApplied(): Boolean = tagsSelected

    fun isOwnerOf(ownerId: Int): Boolean = ownerId == dataManager.getUserId()

    fun organization(): OrganizationDetails? = dataManager.getOrganizationDetails()

    fun getOrganizationDetails(): OrganizationDetails? = organization()

    /**
     * An id of 0 or below means the top level and is sent as null.
     */
    fun parentFolderId(): Int? = resourceId.takeIf { it > 0 }

    fun searchText(): String? = searchText

    fun videoId(): String = shareVideoId?.toString() ?: ""

    /** The resources page's help video, served with the resources. */
    fun helpVideo(): HelpVideoModel? = helpVideo

    /** The organisation's share template for a video, served with the resources. */
    fun shareData(): AppSharingData? = shareData

    /**
     * Names for which fromManifestPermission gives null are dropped from the result.
     */
    fun checkPermissions(vararg permissions: String): Array<PermissionEnum> =
        permissions.mapNotNull { PermissionEnum.fromManifestPermission(it) }.toTypedArray()

    /** Seconds as m:ss (h:mm:ss from an hour); other text as it is. */
    fun formatDuration(duration: String): String? {
        // A non-numeric value is returned unchanged. Example: "3725" gives h=1, m=2, s=5, so
        // "1:02:05"; "75" gives "1:15".
        val seconds = duration.toLongOrNull() ?: return duration
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }

    /**
     * Title and link go on separate lines, and each is left out when null. The link is shareKey, a
     * slash, then key (empty when null). With no shareKey the message is the title alone, or empty
     * when both are null.
     */
    fun buildShareMessage(shareKey: String?, title: String?, key: String?): String =
        listOfNotNull(title, shareKey?.let { "$it/${key ?: ""}" }).joinToString("\n")

    // LiveData

    fun reloadEvent(): LiveData<Unit> = reload
    fun resourcesLiveData(): LiveData<Resource<Any?>> = resources
    fun renameLiveData(): LiveData<Resource<Any?>> = rename
    fun tagsLiveData(): LiveData<Resource<Any?>> = tags
    fun deleteLiveData(): LiveData<Resource<Any?>> = delete
    fun visibilityLiveData(): LiveData<Resource<Any?>> = visibility
    fun folderDeleteLiveData(): LiveData<Resource<Any?>> = folderDelete

    // Actions

    /** Without a batch: the free resources. */
    fun loadBatchDetails() = loadPage(0)

    /**
     * Without a batch the id sent is 0, the same request loadBatchDetails makes.
     */
    fun loadTutorResources() = loadPage(batch?.batchId ?: 0)

    /** A student's page leaves out the videos their tutor hid (the server decides by the caller). */
    fun loadStudentResources() = loadPage(batch?.batchId ?: 0)

    private fun loadPage(batchId: Int) {
        // Returns silently when busy or at the end; resetPaging must be called to load from the
        // start again.
        if (loadingPage || !moreData) return
        loadingPage = true
        // Only tags marked selected are sent, as comma-separated ids, e.g. "4,9". With none
        // selected it sends null rather than an empty string.
        val tagIds = selectedTags.filter { it.isSelected }.joinToString(",") { it.id.toString() }.takeIf { it.isNotEmpty() }
        val call = dataManager.fetchResources(batchId, parentFolderId(), offset, PAGE_SIZE, searchText, sortField, tagIds)
            .observeOn(scheduler.ui()).doOnEvent { _, _ -> loadingPage = false }
        pageLoads.publish(resources, call, scheduler) { page ->
            val count = (page.data?.folders?.size ?: 0) + (page.data?.videos?.size ?: 0)
            offset += count
            // More pages are assumed only after a full page of 20 and while fewer items have
            // arrived than the server's folder and video totals. Example: totals 45, pages of 20,
            // 20, 5. After the second page the offset is 40, below 45, so loading continues; after
            // the third, 5 is less than 20, so it stops.
            moreData = count == PAGE_SIZE && offset < (page.data?.foldersCount ?: 0) + (page.data?.videoCount ?: 0)
            // The share template and help video are kept from the latest page that carries them; a
            // page without them leaves the earlier values.
            page.data?.shareabilityDialog?.let { shareData = it }
            page.data?.helpVideo?.let { helpVideo = it }
            page
        }
    }

    /** Starts again from the first page. */
    fun refreshData() = resetPaging()

    /**
     * Resets only the paging state. It neither loads, clears the shown list, nor changes the
     * search, sort or tags.
     */
    fun resetPaging() {
        // A page still on its way belongs to the list being started again.
        pageLoads.clear()
        offset = 0
        moreData = true
        loadingPage = false
    }

    fun setSortField(field: String) {
        sortField = field
    }

    fun searchSubject(): PublishSubject<String> = search

    fun setAddDialogVisible(visible: Boolean) {
        addDialogVisible = visible
    }

    fun setShareVideoId(id: Int) {
        shareVideoId = id
    }

    /** Loads the organisation's tags, the selected ones marked, for the tag picker. */
    fun loadTags() = disposables.publish(tags, dataManager.fetchResourceTags(), scheduler) { list ->
        val chosen = selectedTags.filter { it.isSelected }.map { it.id }.toSet()
        list.forEach { it.isSelected = it.id in chosen }
        selectedTags = list
        list
    }

    fun selectedTags(): ArrayList<NameId> = selectedTags

    fun setSelectedTags(tags: ArrayList<NameId>) {
        selectedTags = tags
    }

    fun setTagsSelected(selected: Boolean) {
        tagsSelected = selected
    }

    fun deleteResource(id: Int) = disposables.publish(delete, dataManager.deleteResource(id), scheduler) { true }

    fun renameResource(item: ResourceItem, name: String, position: Int) =
        disposables.publish(rename, dataManager.renameResource(item.id, name), scheduler) {
            // Uses the name the server returns in data.updatedName, not the requested one, and
            // writes it into the item. The reply's message is passed on, or an empty string when
            // there is none.
            item.title = it.getAsJsonObject("data").get("updatedName").asString
            ResourceRenameModel(item.title, position, it.get("message")?.asString ?: "")
        }

    fun setResourceVisibility(item: ResourceItem, visible: Boolean) =
        disposables.publish(visibility, dataManager.setResourceVisibility(item.id, visible), scheduler) { it }

    /**
     * The value given to publish is the flag passed in, not the server's reply.
     */
    fun deleteFreeFolder(id: Int, flag: Boolean) = disposables.publish(folderDelete, dataManager.deleteFolder(id), scheduler) { flag }

    fun deleteBatchFolder(id: Int) =
        disposables.publish(folderDelete, dataManager.deleteBatchFolder(batch?.batchId ?: 0, id), scheduler) { true }

    override fun onCleared() {
        disposables.clear()
        pageLoads.clear()
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
