package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.TemplateForm
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish

/**
 * The tutor's marketing videos: the templates and saved videos the server holds, the one played, a template's form,
 * deleting a saved video, and the numbering of files saved again under one title.
 */
class GrowVideoViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    /** Whether a call of the player screen is running. */
    class ProgressState {
        val loading = MutableLiveData<Boolean>()

        fun setLoading(loading: Boolean) {
            this.loading.value = loading
        }
    }

    private val disposables = CompositeDisposable()
    private var videoTemplate: VideoTemplate? = null
    private var myVideoData: MyVideoTemplateModel? = null
    private val templates = MutableLiveData<Resource<List<VideoTemplate>>>()
    private val myVideos = MutableLiveData<Resource<List<MyVideoTemplateModel>>>()
    private val templateForm = MutableLiveData<Resource<GrowVideoTemplateFormModel>>()
    private val deleteVideo = MutableLiveData<Resource<JsonObject>>()
    private val progress = ProgressState()

    fun setVideoTemplate(template: VideoTemplate?) {
        videoTemplate = template
    }

    fun videoTemplate(): VideoTemplate? = videoTemplate

    fun setMyVideoData(data: MyVideoTemplateModel?) {
        myVideoData = data
    }

    fun myVideoData(): MyVideoTemplateModel? = myVideoData

    fun videoTemplatesState(): LiveData<Resource<List<VideoTemplate>>> = templates

    fun fetchVideoTemplates() = disposables.publish(templates, dataManager.fetchVideoTemplates(), scheduler) {
        Gson().fromJson(it.get("data"), Array<VideoTemplate>::class.java).toList()
    }

    fun myVideosState(): LiveData<Resource<List<MyVideoTemplateModel>>> = myVideos

    fun fetchMyVideos() = disposables.publish(myVideos, dataManager.fetchMyVideos(), scheduler) {
        Gson().fromJson(it.get("data"), Array<MyVideoTemplateModel>::class.java).toList()
    }

    /** The template's form, for the course or batch given (neither: the template's own). */
    fun fetchTemplateForm(templateId: String, courseId: String?, batchId: String?) =
        disposables.publish(templateForm, dataManager.createBroadcastTemplate(templateId, courseId, batchId), scheduler) {
            GrowVideoTemplateFormModel().apply { videoTemplateFormModel = Gson().fromJson(it.get("data"), TemplateForm::class.java) }
        }

    fun templateFormState(): LiveData<Resource<GrowVideoTemplateFormModel>> = templateForm

    fun deleteVideo(videoId: String) = disposables.publish(deleteVideo, dataManager.deleteVideo(videoId), scheduler) { it }

    fun deleteVideoState(): LiveData<Resource<JsonObject>> = deleteVideo

    fun progressState(): ProgressState = progress

    /** How many times a file of [title] was saved again under a numbered name (0: the plain title). */
    fun fileNumbering(title: String): Int = fileNumbers[title] ?: 0

    fun incrementFileNumbering(title: String) {
        fileNumbers[title] = fileNumbering(title) + 1
    }

    fun permissionsFor(permission: String): Array<String> = arrayOf(permission)

    fun isTutor(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    fun dataManager(): DataManager = dataManager

    override fun onCleared() {
        disposables.clear()
    }

    companion object {
        /** Kept for the app's run: the files saved under numbered names stay findable from every player screen. */
        private val fileNumbers = HashMap<String, Int>()
    }
}
