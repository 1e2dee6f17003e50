/*
 * Callbacks the coupon presenter calls on the ui scheduler. A null coupon in onCouponCreated or
 * onCouponUpdated means the call failed.
 */
package couponselection

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import filters.GenericFiltersModel

/** The coupon students screen. */
interface CouponStudentSelectionView {
    fun onCouponCreated(coupon: CouponBaseModel?)
    fun onCouponUpdated(model: CouponBaseModel?)
    fun onItemCountChanged(count: Int)
    fun onGenericFiltersLoaded(genericFiltersModel: GenericFiltersModel)
    fun onStudentsLoaded(isFirstPage: Boolean, selectionModel: SelectionModel)
}
