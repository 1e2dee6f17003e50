/*
 * Each bundle-purchase request runs as an RxJava single on the io scheduler, observed on the ui
 * scheduler. Gson parses the JSON answers into the state, bundle and coupon models. createOrder
 * and verifyPayment build their JSON bodies from the caller's values. Most requests go through
 * load, where failures are only logged. verifyPayment reports failure to the view as a retry.
 * onDetach only drops the view, so answers that arrive later are ignored by the null-safe calls.
 */
package bundlecourse

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Buying a store course with bundle courses: the buyer's saved state, the bundle, the coupons' prices, the order and
 * its payment check. A failed payment check asks the view to pay again.
 */
class RecommendBundleCoursePresenter<V : RecommendBundleCourseView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        view = null
    }

    fun fetchStates() = load(dataManager.fetchStates()) {
        // Only data.selected is parsed, into one States. The rest of the answer is ignored.
        view?.onStateSelected(Gson().fromJson(it.getAsJsonObject("data").get("selected"), GetOverviewModel.States::class.java))
    }

    fun fetchBundleCourses(courseId: String) = load(dataManager.fetchBundleCourses(courseId)) {
        view?.showBundleData(Gson().fromJson(it, BaseBundleModel::class.java))
    }

    /**
     * Selected ids are sent comma-joined in the HashSet's order, so {3, 7} may go as "3,7". A null
     * set sends null.
     */
    fun fetchCoupons(courseId: String, selected: HashSet<Int>?) =
        load(dataManager.fetchCourseCoupons(courseId, selected?.joinToString(","))) {
            view?.onCouponsLoaded(Gson().fromJson(it, CourseCouponsModel::class.java))
        }

    fun createOrder(ids: HashSet<Int?>, orderId: String?, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int) {
        val body = JsonObject().apply {
            // Null ids are dropped first, so {5, null} sends [5].
            add("courseIds", JsonArray().apply { ids.filterNotNull().forEach { add(it) } })
            addProperty("orderId", orderId)
            addProperty("redemptionId", redemptionId)
            // Gson's addProperty stores a null value as JSON null, so missing amount, order or
            // coupon fields are sent as null.
            addProperty("amount", amount)
            addProperty("couponCode", couponCode)
            addProperty("isCouponApplied", couponApplied)
        }
        load(dataManager.createOrder(body)) {
            // The order id comes from data.orderId, and the whole answer is also passed on as a
            // string.
            view?.onPaymentSuccess(it.getAsJsonObject("data").get("orderId").asString, it.toString())
        }
    }

    fun verifyPayment(orderId: String, razorpayId: String, amount: Long?, state: String?, couponApplied: Int,
                      redemptionId: String?, couponCode: String?) {
        val body = JsonObject().apply {
            addProperty("razorpayPaymentId", razorpayId)
            addProperty("amount", amount)
            addProperty("state", state)
            addProperty("isCouponApplied", couponApplied)
            addProperty("redemptionId", redemptionId)
            addProperty("couponCode", couponCode)
        }
        // Unlike load, a failure here reaches the view as onRetryPayment. Success ignores the
        // answer body.
        disposables.add(dataManager.verifyOrder(orderId, body).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.finishWithSuccess() }, { view?.onRetryPayment() }))
    }

    /**
     * Failures are only logged, so the view is not told.
     */
    private fun <T : Any> load(call: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ onSuccess(it) }, { ActivityUtils.logException(it) }))
    }
}
