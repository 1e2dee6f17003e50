package co.valmera.app.data.model.coupon

import com.google.gson.JsonArray

/**
 * A coupon being created or edited: its code, discount ([percentOff]) and last day ([validTill], yyyy-MM-dd);
 * [appliedFiltersUsers] is the log of how its students were chosen.
 */
class CouponCreateModel {
    var code: String? = null
    var percentOff: Int? = null
    var validTill: String? = null
    var appliedFiltersUsers: JsonArray? = null
}
