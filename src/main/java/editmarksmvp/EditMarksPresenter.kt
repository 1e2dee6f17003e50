/*
 * Loads a test's student marks from the server a page at a time. loadMarks asks for PAGE_SIZE
 * students starting at the count already loaded, then adds what came back to that count. The view
 * checks isLoading and hasMoreData before asking for the next page. detachView drops pending
 * requests and the view.
 */
package editmarksmvp

import co.valmera.app.data.model.base.TestBaseModel
import data.DataManager
import helpers.ActivityUtils
import helpers.DateUtils2
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [MvpPresenter] over the server: the test's students with their marks, [PAGE_SIZE] at a time. */
class EditMarksPresenter<V : EditMarksView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : MvpPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    /**
     * setTest must run before getTest, or the lateinit access throws.
     */
    private lateinit var test: TestBaseModel
    private var loading = false
    private var moreData = true
    private var loaded = 0

    override fun attachView(view: V) {
        this.view = view
    }

    override fun detachView() {
        disposables.clear()
        view = null
    }

    override fun setTest(test: TestBaseModel) {
        this.test = test
    }

    override fun getTest(): TestBaseModel = test

    override fun formatTime(time: String?): String = DateUtils2.convertDateFormat(time, DateUtils2.getDefaultFormat(), DISPLAY) ?: ""

    override fun loadMarks(first: Boolean, batchTestId: Int, query: Any?, firstPage: Boolean, onlineTestType: Int) {
        // A first load resets the offset to 0, so the request starts from the top again.
        if (first) loaded = 0
        loading = true
        disposables.add(dataManager.fetchBatchTestStats(batchTestId, onlineTestType, loaded, PAGE_SIZE)
            .subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .doFinally { loading = false }
            .subscribe({
                loaded += it.students.size
                // Receiving 20 students means more may follow; receiving 13 means the end. A last
                // page of exactly 20 costs one extra request, which returns 0.
                moreData = it.students.size == PAGE_SIZE
                // The second argument is true for every load after the first, so later pages are
                // added to the list rather than replacing it.
                view?.onStatsLoaded(it, !first)
                view?.onLoadingDone()
            }, {
                ActivityUtils.logException(it)
                view?.onFetchError()
            }))
    }

    override fun isLoading(): Boolean = loading

    override fun hasMoreData(): Boolean = moreData

    companion object {
        /** Students per page of a test's results. */
        const val PAGE_SIZE = 20
        private const val DISPLAY = "dd MMM yyyy, hh:mm a"
    }
}
