/*
 * Runs each server call on the io scheduler and delivers the result on ui to the attached view.
 * After onDetach the view is null and results are dropped. Student paging keeps the last page
 * loaded, how many students have arrived and the total the server reports. hasMore compares the
 * last two. Filters, coupon updates and submission share load, which logs a failure before calling
 * the error callback.
 */
package couponselection

import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.utils.AppConstants
import com.google.gson.JsonArray
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [Presenter] over the server. A failed coupon call reaches the view as a null answer. */
class CouponPresenter<V : CouponStudentSelectionView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : Presenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private var page = 0
    private var loaded = 0
    private var total = 0
    private var loading = false

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    override fun fetchStudents(firstPage: Boolean, search: String?, filters: HashMap<String, String>) {
        // A first page restarts at 1; otherwise the request is for the page after the last one
        // loaded. page only advances on success, so a failed fetch is retried with the same
        // number.
        val next = if (firstPage) 1 else page + 1
        loading = true
        // Passes a copy of the filters, so later edits by the caller do not reach this request.
        disposables.add(dataManager.fetchCouponStudents(next, search, HashMap(filters))
            .subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({
                loading = false
                page = next
                // A first page resets the count. For example, pages of 20 and 20 with
                // eligibleCount 45 give loaded 40 and hasMore true. A last page of 5 brings it to
                // 45 and hasMore turns false.
                loaded = (if (firstPage) 0 else loaded) + (it.data?.eligibleIds?.size ?: 0)
                total = it.data?.eligibleCount ?: 0
                view?.onStudentsLoaded(firstPage, it)
            }, {
                loading = false
                ActivityUtils.logException(it)
            }))
    }

    override fun isLoading(): Boolean = loading

    override fun hasMore(): Boolean = loaded < total

    override fun loadFilters() = load(dataManager.fetchCouponFilters(), {}) { view?.onGenericFiltersLoaded(it) }

    override fun updateCourseStudents(eventLog: JsonArray, couponCode: String) =
        load(dataManager.updateCouponStudents(couponCode, eventLog), { view?.onCouponUpdated(null) }) {
            view?.onCouponUpdated(it)
        }

    override fun submitCoupon(model: CouponCreateModel?, isEdit: Boolean) =
        load(model?.let { dataManager.submitCoupon(it, isEdit) } ?: Single.error(IllegalArgumentException("No coupon")),
            { view?.onCouponCreated(null) }) {
            view?.onCouponCreated(it)
        }

    override fun isTutor(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    override fun getDataManager(): DataManager = dataManager

    private fun <T : Any> load(call: Single<T>, onError: () -> Unit, onSuccess: (T) -> Unit) {
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ onSuccess(it) }, {
            ActivityUtils.logException(it)
            onError()
        }))
    }
}
