package couponselection

/** A page of a coupon's eligible students: how many match in all, and this page's students. */
class SelectionModel {
    var data: Data? = null

    class Data {
        var eligibleCount: Int? = null
        var eligibleIds: ArrayList<EligibleStudent>? = null
    }

    /** A student row: the id the action log names, and what the row's sheet shows. */
    class EligibleStudent {
        var id: Int = 0
        var name: String? = null
        var courses: ArrayList<String>? = null
        var batches: ArrayList<String>? = null
    }
}
