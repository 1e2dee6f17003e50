/*
 * Callbacks the bundle purchase presenter uses: the parsed bundle, buyer state and coupons, the
 * created order's id with its raw answer, and a verified or failed payment.
 */
package bundlecourse

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The bundle purchase screen, as its presenter sees it. */
interface RecommendBundleCourseView {
    fun showBundleData(bundleDataModel: BaseBundleModel)
    fun onRetryPayment()
    fun onStateSelected(state: GetOverviewModel.States?)
    fun finishWithSuccess()
    fun onPaymentSuccess(orderId: String, response: String)
    fun onCouponsLoaded(model: CourseCouponsModel?)
}
