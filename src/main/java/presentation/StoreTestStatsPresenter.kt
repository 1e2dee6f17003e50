/*
 * Fetches a store test's stats for the given course, batch test and content off the main thread,
 * and hands the result to the attached view. Detaching clears any pending call as well as the
 * view, so no result arrives afterwards.
 */
package presentation

import data.DataManager
import helpers.ActivityUtils
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [TestStatsPresenter] over the server: the signed-in student's results, or "unavailable" when there are none. */
class StoreTestStatsPresenter<V : TestStatsView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : TestStatsPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        disposables.clear()
        view = null
    }

    override fun fetchTestStats(courseId: Int, batchTestId: String, contentId: Int) {
        disposables.add(dataManager.fetchStoreTestStats(courseId, batchTestId, contentId)
            .subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.onTestStatsLoaded(it) }, {
                // Every error, whatever its type, is logged and then shown as unavailable stats.
                ActivityUtils.logException(it)
                view?.onStatsUnavailable()
            }))
    }
}
