package couponselection

import co.valmera.app.data.model.coupon.CouponCreateModel
import com.google.gson.JsonArray
import data.DataManager

/** Loads a coupon's eligible students (paged, searched, filtered) and stores the coupon with the students chosen. */
interface Presenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchStudents(firstPage: Boolean, search: String?, filters: HashMap<String, String>)
    fun isLoading(): Boolean
    fun hasMore(): Boolean
    fun loadFilters()
    fun updateCourseStudents(eventLog: JsonArray, couponCode: String)
    fun submitCoupon(model: CouponCreateModel?, isEdit: Boolean)
    fun isTutor(): Boolean
    fun getDataManager(): DataManager
}
