package co.valmera.app.data.model.coupon

import com.google.gson.JsonArray

/** A coupon being created or edited; [appliedFiltersUsers] is the log of how its students were chosen. */
class CouponCreateModel {
    var code: String? = null
    var appliedFiltersUsers: JsonArray? = null
}
