/*
 * The class keeps one folder's paging cursor and publishes each server answer into its own
 * LiveData, which the screen observes through the getters. The setters must run before the
 * requests, because batchId, resourceType and folderId are read each time a request is built. Page
 * requests live in pageDisposables so that a reload can cancel a page still in flight. One-off
 * actions go to disposables. Both containers are cleared in onCleared.
 */
package k7

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.freeresources.TagsListModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.resources.ResourceRenameModel
import co.valmera.app.utils.AppConstants
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish

/**
 * One folder of study material (free, or a batch's): pages of 20 sub-folders and attachments,
 * searched, sorted and tag-filtered, and the editor's uploads, renames, deletes and external link.
 */
class StudyMaterialViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val pageDisposables = CompositeDisposable()
    /**
     * Each page is published as Pair(page, reload), so the observer can tell a first page from a
     * following one.
     */
    private val folders = MutableLiveData<Resource<Any?>>()
    private val externalLink = MutableLiveData<Resource<Any?>>()
    private val deleteAttachment = MutableLiveData<Resource<Any?>>()
    private val deleteState = MutableLiveData<Resource<Any?>>()
    private val createFolder = MutableLiveData<Resource<Any?>>()
    private val tags = MutableLiveData<Resource<Any?>>()
    private val rename = MutableLiveData<Resource<Any?>>()

    private var batchId = 0
    /**
     * Any value other than 0 sends batchId with requests; 0 sends 0 in its place.
     */
    private var resourceType = 0
    private var folderId = 0
    private var filterVisible = true
    /**
     * The number of folders and attachments received so far; the next page is requested from here.
     */
    private var offset = 0
    /**
     * This becomes false after a short page or once the totals are reached, and it stops further
     * next-page calls until a reload.
     */
    private var moreData = true
    /**
     * While true, it blocks a second next-page request.
     */
    private var loading = false

    // Setup

    fun setBatchId(id: Int) {
        batchId = id
    }

    /** 0 free, 1 a batch's. */
    fun setResourceType(type: Int) {
        resourceType = type
    }

    fun setFolderId(id: Int) {
        folderId = id
    }

    fun setFilterVisible(visible: Boolean) {
        filterVisible = visible
    }

    // Checks

    private fun role(): Int = dataManager.getCurrentUserType()

    fun isTutor(): Boolean = role() == AppConstants.UserRole.TUTOR.value

    fun isParent(): Boolean = role() == AppConstants.UserRole.PARENT.value

    fun isGuest(): Boolean = role() == AppConstants.UserRole.GUEST.value

    /** Free material is edited by tutors. */
    fun canEditFreeResources(): Boolean = isTutor()

    /** A batch's material: its owner, or a co-owner allowed to manage resources. */
    fun canEditBatchResources(batch: BatchList, settings: BatchCoownerSettings?): Boolean = isTutor() &&
        (batch.ownerId == dataManager.getUserId() || settings?.resourceManagementPermission == AppConstants.TriState.YES.value)

    fun isFilterVisible(): Boolean = filterVisible

    /** Signed-in users may download attachments. */
    fun isDownloadEnabled(): Boolean = !isGuest()

    fun isLoading(): Boolean = loading

    fun isMoreDataAvailable(): Boolean = moreData

    fun getPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun getDataManager(): DataManager = dataManager

    fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    // LiveData

    fun getFoldersLiveData(): LiveData<Resource<Any?>> = folders
    fun getExternalLinkLiveData(): LiveData<Resource<Any?>> = externalLink
    fun getDeleteAttachmentLiveData(): LiveData<Resource<Any?>> = deleteAttachment
    fun getDeleteStateLiveData(): LiveData<Resource<Any?>> = deleteState
    fun getCreateFolderLiveData(): LiveData<Resource<Any?>> = createFolder
    fun getTagsLiveData(): LiveData<Resource<Any?>> = tags
    fun getRenameLiveData(): LiveData<Resource<Any?>> = rename

    // Actions

    /** [reload] true starts again from the first page (the answer then says to clear the list); false the next page. */
    fun fetchStudyMaterials(reload: Boolean, tagsFilter: String?, searchQuery: String?, sortOrder: String?) {
        if (reload) {
            // Cancelling the page still in flight stops its answer from arriving after the reload
            // and mixing old rows into the new list.
            pageDisposables.clear()
            offset = 0
            moreData = true
        } else if (loading || !moreData) return
        loading = true
        // Empty search and tag strings are passed as null.
        val call = dataManager.fetchStudyMaterial(if (resourceType == 0) 0 else batchId, folderId, offset, PAGE_SIZE,
            searchQuery?.takeIf { it.isNotEmpty() }, sortOrder, tagsFilter?.takeIf { it.isNotEmpty() })
            .observeOn(scheduler.ui()).doOnEvent { _, _ -> loading = false }
        pageDisposables.publish(folders, call, scheduler) { page ->
            val count = (page.folders?.size ?: 0) + (page.attachments?.size ?: 0)
            // A first page of 12 folders and 8 attachments moves offset from 0 to 20.
            offset += count
            // More pages remain only if this page was full and the totals are not reached. With
            // totals of 15 folders and 10 attachments, the first page leaves offset 20 < 25, so
            // moreData is true. The next page brings 5 items, 5 != 20, and paging ends.
            moreData = count == PAGE_SIZE && offset < page.foldersCount + page.attachmentsCount
            Pair(page, reload)
        }
    }

    /** The organisation's resource tags (the same for free and batch material). */
    fun fetchTags(batchCode: String) =
        disposables.publish(tags, dataManager.fetchResourceTags(), scheduler) { TagsListModel.TagsList(it) }

    fun renameAttachment(id: Int, name: String, position: Int) =
        disposables.publish(rename, dataManager.renameAttachment(id, name), scheduler) {
            // The mapping returns the server's data.updatedName rather than the requested name,
            // position unchanged, and the top-level message, or an empty string when there is no
            // message.
            ResourceRenameModel(it.getAsJsonObject("data").get("updatedName").asString, position, it.get("message")?.asString ?: "")
        }

    fun deleteAttachment(attachment: Attachment) =
        disposables.publish(deleteAttachment, dataManager.deleteAttachment(attachment.id), scheduler) { true }

    fun deleteFolder(id: Int) = disposables.publish(deleteState, dataManager.deleteFolder(id), scheduler) { true }

    /** Adds the uploaded files to this folder. */
    fun uploadAttachments(list: ArrayList<Attachment>) = disposables.publish(createFolder,
        dataManager.uploadStudyMaterial(if (resourceType == 0) 0 else batchId, folderId, list), scheduler) { true }

    /** An empty [url] removes the link. The answer is the link held now and [isEdit]. */
    fun updateExternalLink(batchCode: String?, url: String, isEdit: Boolean) =
        disposables.publish(externalLink, dataManager.updateExternalLink(batchCode, url), scheduler) { Pair(it, isEdit) }

    /**
     * Both containers are cleared so that pending requests from either one are cancelled with the
     * ViewModel.
     */
    override fun onCleared() {
        pageDisposables.clear()
        disposables.clear()
    }

    companion object {
        /**
         * The requested page size; it is also the full-page test for moreData.
         */
        private const val PAGE_SIZE = 20
    }
}
