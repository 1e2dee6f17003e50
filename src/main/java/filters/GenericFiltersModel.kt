package filters

/** The filters a list offers. */
class GenericFiltersModel {
    var data: Data? = null

    class Data {
        var filters: ArrayList<CouponFilter>? = null
    }
}
