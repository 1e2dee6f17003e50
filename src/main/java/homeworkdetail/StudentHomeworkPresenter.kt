/*
 * Runs the student homework screen's server calls with RxJava: each call subscribes on the io
 * scheduler, delivers on the ui scheduler and is kept in one CompositeDisposable so onDetach can
 * drop them all. The view comes in through onAttach and is cleared in onDetach, and every callback
 * goes through the nullable view, so a result arriving after detach reaches nothing. Submission
 * and resubmission share send, which turns success into the result dialog and failure into a toast
 * followed by onSubmitFinished.
 */
package homeworkdetail

import android.webkit.MimeTypeMap
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.net.URLConnection

/** [HomeworkDetailPresenter] over the server; a refused submission shows the server's message and re-enables submit. */
class StudentHomeworkPresenter<V : HomeworkDetailView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : HomeworkDetailPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        // clear rather than dispose, so the same container still accepts calls after a later
        // onAttach.
        disposables.clear()
        view = null
    }

    override fun fetchHomeworkDetail(homeworkId: Int) {
        // A failed load is only logged; the view hears nothing and keeps whatever it showed.
        disposables.add(dataManager.fetchHomeworkDetail(homeworkId).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.showHomeworkDetail(it) }, { ActivityUtils.logException(it) }))
    }

    override fun isParent(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.PARENT.value

    override fun submitAssignment(homeworkId: Int, attachments: ArrayList<Attachment>) =
        send(dataManager.submitAssignment(homeworkId, toJson(attachments)), false)

    /**
     * Deleted attachments go as a JSON array of their ids alone, while the kept ones go through
     * toJson with all four fields.
     */
    override fun resubmitAssignment(homeworkId: Int, attachments: ArrayList<Attachment>, deletedAttachments: ArrayList<Attachment>) =
        send(dataManager.resubmitAssignment(homeworkId, toJson(attachments),
            JsonArray().apply { deletedAttachments.forEach { add(it.id) } }), true)

    /** From the file's extension; null when unknown. */
    override fun getMimeType(path: String?): String? {
        // Example: "Notes.PDF" gives the extension "pdf"; a path without a dot gives an empty
        // extension.
        val extension = (path ?: return null).substringAfterLast('.', "").lowercase()
        // When the extension lookup finds nothing, the type is guessed from the whole path; null
        // from both leaves the type unknown.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: URLConnection.guessContentTypeFromName(path)
    }

    override fun getDataManager(): DataManager = dataManager

    override fun getVoiceMemoStatus(): Int =
        dataManager.getOrganizationDetails()?.isVoiceNotes ?: AppConstants.TriState.NO.value

    /**
     * The spread copies the vararg into a new array.
     */
    override fun getPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    private fun send(call: Single<*>, isResubmission: Boolean) {
        // On failure the server's message from a RetrofitException is preferred over the
        // exception's own, and onSubmitFinished runs only on failure, since success opens the
        // result dialog instead.
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe(
            { view?.showSubmitResultDialog(isResubmission) },
            { ActivityUtils.logException(it); view?.showToast((it as? RetrofitException)?.getErrorMessage() ?: it.message); view?.onSubmitFinished() }))
    }

    /** The uploaded files as the server takes them: format, public_id, url, fileName. */
    private fun toJson(attachments: ArrayList<Attachment>) = JsonArray().apply {
        // One JSON object per attachment; an empty list sends an empty array.
        attachments.forEach {
            add(JsonObject().apply {
                addProperty("format", it.getFormat())
                addProperty("public_id", it.getPublic_id())
                addProperty("url", it.url)
                addProperty("fileName", it.getFileName())
            })
        }
    }
}
