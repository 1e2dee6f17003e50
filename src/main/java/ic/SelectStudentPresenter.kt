/*
 * Pages student lists from the server and posts each page to the view. Submitted students and
 * batch students share one paging state (offset, loading, hasMore), so paging both at once would
 * mix their offsets. Page loads sit in their own CompositeDisposable, so a refresh can cancel them
 * without touching an approval in flight. The caller checks isLoading and hasMoreData before
 * asking for the next page.
 */
package ic

import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [HomeworkStudentPresenter] over the server, [PAGE_SIZE] students a page. */
class SelectStudentPresenter<V : HomeworkStudentView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : HomeworkStudentPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    /**
     * Kept apart from disposables so a refresh in loadPage can drop a pending page without
     * cancelling approveStudents.
     */
    private val pageLoads = CompositeDisposable()
    /**
     * Students received so far, sent as the next page's offset.
     */
    private var offset = 0
    private var loading = false
    private var hasMore = true

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        disposables.clear()
        pageLoads.clear()
        // Clearing pageLoads drops the subscriber that would have reset loading, so it is reset
        // here.
        loading = false
        view = null
    }

    override fun fetchHomeworkStudents(homeworkId: Int, refresh: Boolean, query: String?) =
        loadPage(refresh, { dataManager.getSubmittedStudents(homeworkId, PAGE_SIZE, offset, query) }, { it.students?.size ?: 0 }) {
            view?.onStudentDetailsLoaded(refresh, it)
        }

    override fun fetchBatchStudents(batchCode: String, refresh: Boolean, query: String?) =
        loadPage(refresh, { dataManager.getBatchStudents(batchCode, PAGE_SIZE, offset, query) }, { it.size }) {
            view?.onStudentListLoaded(refresh, it)
        }

    override fun isLoading(): Boolean = loading

    override fun hasMoreData(): Boolean = hasMore

    override fun approveStudents(homeworkId: Int, selected: ArrayList<Int>, unselected: ArrayList<Int>, allSelected: Boolean, sendSms: Int) {
        disposables.add(dataManager.approveStudents(homeworkId, selected, unselected, allSelected, sendSms)
            .subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.onSubmitSuccess() }, { ActivityUtils.logException(it) }))
    }

    /** A refresh starts again from the first page and drops a page still on its way; a page shorter than [PAGE_SIZE] is the last. */
    private fun <T : Any> loadPage(refresh: Boolean, call: () -> Single<T>, size: (T) -> Int, show: (T) -> Unit) {
        if (refresh) {
            pageLoads.clear()
            offset = 0
            hasMore = true
        }
        loading = true
        pageLoads.add(call().subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({
                loading = false
                offset += size(it)
                // Example: with PAGE_SIZE 20, pages of 20, 20 and 7 give offset 47 and hasMore
                // false; a last page of exactly 20 leaves hasMore true, and one more request
                // returning nothing ends it.
                hasMore = size(it) >= PAGE_SIZE
                show(it)
            }, {
                // A failed page leaves offset and hasMore unchanged, so the same page can be asked
                // for again.
                loading = false
                ActivityUtils.logException(it)
            }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
