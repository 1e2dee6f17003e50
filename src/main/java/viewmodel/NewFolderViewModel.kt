/*
 * Keeps the folder screen's inputs in fields filled by setters, and builds one JSON body from them
 * each time a request is sent. Every create and update method funnels into `create` or `update`.
 * These differ only in the DataManager call (`updateFolder` also passes `folderId`) and in which
 * LiveData receives the answer through `publish`. The setters must run before a create or update,
 * because `body` reads the fields at call time. Several public methods share a target:
 * `createSubFolder` and `createFolder` both report to `createFolderResult`, and the two update
 * variants without the "WithTags" name both report to `updateFolderResult`.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.utils.CommonUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish

/**
 * Creates a folder, or renames one (with its tags), for the folder screen. Every create goes to
 * the server with the screen's inputs (type, name, batch, parent and test folders, tags); every
 * update names the folder by id.
 */
class NewFolderViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    /**
     * Receiver of every `publish` call in this class; cleared in `onCleared`.
     */
    private val disposables = CompositeDisposable()
    private val newBatchFolder = MutableLiveData<Resource<Any>>()
    private val updateFolder = MutableLiveData<Resource<Any>>()
    private val createFolder = MutableLiveData<Resource<Any>>()
    private val createFolderWithTags = MutableLiveData<Resource<Any>>()
    private val tags = MutableLiveData<Resource<Any>>()
    private val batchFolder = MutableLiveData<Resource<Any>>()

    /**
     * -1 until `setType` runs; `body` adds it without any check, so -1 is sent as is.
     */
    private var type = -1
    private var folderName: String? = null
    /**
     * Read only by `update`, as the id given to `dataManager.updateFolder`; -1 is passed unchanged
     * if it was never set.
     */
    private var folderId = -1
    /**
     * Only handed back by `initialTags()`; `body` never reads it.
     */
    private var initialTags = ArrayList<NameId>()
    private var testFolderId: String? = null
    private var testParentFolderId: String? = null
    /**
     * Any value of 0 or below, such as the default -1, becomes JSON null in `body`, because
     * `takeIf` yields null.
     */
    private var parentFolderId = -1
    private var batchResource: String? = null
    private var filterVisible = true
    /**
     * Same rule as `parentFolderId`: e.g. -1 goes into the body as `"batchId": null`.
     */
    private var batchResourceId = -1
    /**
     * Entries whose `isSelected` is false are kept here, but they are left out of both the tag
     * text and the request body.
     */
    private var selectedTags = ArrayList<NameId>()

    fun newBatchFolderResult(): LiveData<Resource<Any>> = newBatchFolder
    fun updateFolderResult(): LiveData<Resource<Any>> = updateFolder
    fun createFolderResult(): LiveData<Resource<Any>> = createFolder
    fun createFolderWithTagsResult(): LiveData<Resource<Any>> = createFolderWithTags
    fun tagsResult(): LiveData<Resource<Any>> = tags
    fun batchFolderResult(): LiveData<Resource<Any>> = batchFolder

    fun setType(type: Int) {
        this.type = type
    }

    fun setFolderName(name: String?) {
        folderName = name
    }

    fun setFolderId(id: Int) {
        folderId = id
    }

    fun setInitialTags(tags: ArrayList<NameId>) {
        initialTags = tags
    }

    fun setTestFolderId(id: String?) {
        testFolderId = id
    }

    fun setTestParentFolderId(id: String?) {
        testParentFolderId = id
    }

    fun setParentFolderId(id: Int) {
        parentFolderId = id
    }

    /** The batch code of a batch folder. */
    fun setBatchResource(batchCode: String?) {
        batchResource = batchCode
    }

    fun setFilterVisible(visible: Boolean) {
        filterVisible = visible
    }

    fun setBatchResourceId(id: Int) {
        batchResourceId = id
    }

    fun setSelectedTags(tags: ArrayList<NameId>) {
        selectedTags = tags
    }

    fun folderType(): Int = type
    fun folderName(): String? = folderName
    fun initialTags(): ArrayList<NameId> = initialTags
    fun selectedTags(): ArrayList<NameId> = selectedTags
    /**
     * Only selected tags are joined; if none are selected, `joinNames` gets an empty list.
     */
    fun folderTagsText(): String = CommonUtils.joinNames(selectedTags.filter { it.isSelected })
    fun isTagsVisible(): Boolean = filterVisible

    /**
     * `createTestFolder` reports to `batchFolderResult`, and `createBatchFolder` reports to
     * `newBatchFolderResult`; neither sends tags.
     */
    fun createBatchFolder() = create(newBatchFolder, false)
    fun createTestFolder() = create(batchFolder, false)
    fun createSubFolder(withTags: Boolean) = create(createFolder, withTags)
    fun createFolderWithTags(withTags: Boolean) = create(createFolderWithTags, withTags)
    fun createFolder() = create(createFolder, false)

    /** Loads the organisation's tags for the tag picker (posted to [tagsResult]). */
    fun fetchTags() = disposables.publish(tags, dataManager.fetchResourceTags(), scheduler) { it }

    fun updateBatchFolder() = update(updateFolder, false)
    fun updateSubFolder(withTags: Boolean) = update(updateFolder, withTags)
    fun updateFolderWithTags(withTags: Boolean) = update(createFolderWithTags, withTags)

    /**
     * Builds a fresh object on each call. For example, type 2, name "Maths", parent 7 and batch id
     * -1 give `type` 2, `name` "Maths", `parentFolderId` 7 and `batchId` null; unset string fields
     * are added as JSON null.
     */
    private fun body(withTags: Boolean) = JsonObject().apply {
        addProperty("type", type)
        addProperty("name", folderName)
        addProperty("batchCode", batchResource)
        addProperty("batchId", batchResourceId.takeIf { it > 0 })
        addProperty("parentFolderId", parentFolderId.takeIf { it > 0 })
        addProperty("testFolderId", testFolderId)
        addProperty("testParentFolderId", testParentFolderId)
        // The list is turned into a JSON array of the NameId objects; when `withTags` is false the
        // `tags` key is absent rather than empty.
        if (withTags) add("tags", Gson().toJsonTree(selectedTags.filter { it.isSelected }))
    }

    private fun create(target: MutableLiveData<Resource<Any>>, withTags: Boolean) =
        disposables.publish(target, dataManager.createFolder(body(withTags)), scheduler) { it }

    private fun update(target: MutableLiveData<Resource<Any>>, withTags: Boolean) =
        disposables.publish(target, dataManager.updateFolder(folderId, body(withTags)), scheduler) { it }

    override fun onCleared() {
        disposables.clear()
    }
}
