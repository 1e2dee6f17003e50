/*
 * Runs the recipient list and template requests through one helper. It shows the progress, runs
 * the request on the I/O scheduler, and hides the progress on the UI scheduler before handing over
 * the result or the error.
 */
package mvp

import co.valmera.app.data.model.grow.videos.TemplateForm
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.Gson
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [NotificationRecipientsDetailsMvpPresenter] over the server. */
class NotificationRecipientsDetailsPresenter<V : NotificationRecipientsDetailsMvpView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : NotificationRecipientsDetailsMvpPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        // Disposing requests still in flight on detach keeps their callbacks from running.
        disposables.clear()
        view = null
    }

    /**
     * The server request takes no type, so the type is passed back to the view unchanged with the
     * result.
     */
    override fun loadRecipients(type: String) =
        call(dataManager.fetchNotificationRecipients()) { view?.showRecipients(it, type) }

    /** The form comes back under `data`; none there gives a null form. */
    override fun createBroadcastTemplate(templateId: String, courseId: String?, batchId: String?) =
        call(dataManager.createBroadcastTemplate(templateId, courseId, batchId)) {
            view?.openVideoEditForm(Gson().fromJson(it.get("data"), TemplateForm::class.java))
        }

    /**
     * The progress is hidden on both paths. An error shows a RetrofitException's server message,
     * or else the throwable's message.
     */
    private fun <T : Any> call(request: Single<T>, onDone: (T) -> Unit) {
        view?.showLoading()
        disposables.add(request.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({
            view?.hideLoading()
            onDone(it)
        }, {
            view?.hideLoading()
            view?.onError((it as? RetrofitException)?.getErrorMessage() ?: it.message)
        }))
    }
}
