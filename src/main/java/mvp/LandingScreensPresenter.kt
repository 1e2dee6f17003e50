/*
 * Loads the landing screens on the I/O scheduler and hands the response to the attached view on
 * the UI scheduler.
 */
package mvp

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [LandingPresenter] over the server; a failed load is shown and leaves the list empty. */
class LandingScreensPresenter<V : LandingView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : LandingPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    /**
     * An error reaches the view only if the view is a BaseActivity, and only a RetrofitException
     * carries a message, so any other failure calls onError with null.
     */
    override fun fetchLandingScreens() {
        disposables.add(dataManager.fetchLandingScreens().subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.showLandingScreens(it) }, { e ->
                (view as? BaseActivity)?.onError((e as? RetrofitException)?.getErrorMessage())
            }))
    }
}
