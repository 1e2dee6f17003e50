/*
 * Runs the grade-band fetch and upload through DataManager on the io scheduler and hands results
 * to the attached view on the ui scheduler. Results that arrive after onDetach are dropped by the
 * null view check, and failures are only logged.
 */
package grading

import com.google.gson.JsonObject
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [CustomGradingMvpPresenter] over the server: the tutor's bands in, the edited bands out, then the screen closes. */
class CustomGradingPresenter<V : CustomGradingMvpView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : CustomGradingMvpPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    override fun getGradingSettings() {
        disposables.add(dataManager.fetchGradingSettings().subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.showGrades(it) }, { ActivityUtils.logException(it) }))
    }

    /**
     * The screen closes only after the server accepts the upload; on failure it stays open.
     */
    override fun uploadGrades(params: JsonObject) {
        disposables.add(dataManager.uploadGrades(params).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.closeScreen() }, { ActivityUtils.logException(it) }))
    }
}
