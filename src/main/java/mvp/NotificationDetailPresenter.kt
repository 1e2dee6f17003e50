/*
 * Sends a delete request for one notification and reports the outcome to the attached view on the
 * UI scheduler.
 */
package mvp

import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [DetailPresenter] over the server; any refusal is reported as [NotificationDetailView.onDeleteError]. */
class NotificationDetailPresenter<V : NotificationDetailView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : DetailPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    /**
     * Success calls onNotificationDeleted, and any error, whatever its cause, calls onDeleteError
     * with no message. A view detached in the meantime gets neither call.
     */
    override fun deleteNotification(id: String) {
        disposables.add(dataManager.deleteNotification(id).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.onNotificationDeleted() }, { view?.onDeleteError() }))
    }
}
