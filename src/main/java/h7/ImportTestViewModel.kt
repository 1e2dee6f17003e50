package h7

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.freeresources.TestFolderListItem
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish

/**
 * The times and attempts of a free test being imported (created in its folder, published) or edited (saved). Only
 * the values set here are sent: the server keeps what is not.
 */
class ImportTestViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val saveStatus = MutableLiveData<Resource<Any>>()
    private val publishStatus = MutableLiveData<Resource<Any>>()

    private var editing = false
    private var parentFolderId: String? = null
    private var startTime: Long? = null
    private var endTime: Long? = null
    private var attempts: Int? = null

    val saveFreeTestStatus: LiveData<Resource<Any>> = saveStatus
    val publishFreeTestStatus: LiveData<Resource<Any>> = publishStatus

    fun setEditType(edit: Boolean) {
        editing = edit
    }

    fun isEditing(): Boolean = editing

    fun setParentFolderId(id: String?) {
        parentFolderId = id
    }

    fun startTimeValue(): Long? = startTime

    fun endTimeValue(): Long? = endTime

    fun attemptsValue(): Int? = attempts

    fun setStartTime(epoch: Long) {
        startTime = epoch
    }

    fun setEndTime(epoch: Long) {
        endTime = epoch
    }

    /** A number of attempts; any other text (the sheet's "Unlimited") is unlimited, -1. */
    fun setAttempts(text: String) {
        attempts = text.trim().toIntOrNull() ?: -1
    }

    /** Imports the test into the folder: it is published with the times and attempts set. */
    fun createFolder(item: TestFolderListItem) =
        disposables.publish(publishStatus, dataManager.createFreeTestFolder(body(item)), scheduler) { it }

    fun updateFolder(item: TestFolderListItem) =
        disposables.publish(saveStatus, dataManager.updateFreeTestFolder(item.id, body(item)), scheduler) { it }

    private fun body(item: TestFolderListItem) = JsonObject().apply {
        addProperty("name", item.name)
        addProperty("type", item.type)
        addProperty("typeOfTest", item.typeOfTest)
        addProperty("epochStartTime", startTime)
        addProperty("epochEndTime", endTime)
        addProperty("noOfAttempts", attempts)
        addProperty("parentFolderId", parentFolderId)
    }

    override fun onCleared() = disposables.clear()
}
