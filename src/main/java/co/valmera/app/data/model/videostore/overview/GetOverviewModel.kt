/*
 * Holds a store course's overview as nested classes of mutable fields, each null until set: the
 * course holds details, price details and a list of states.
 */
package co.valmera.app.data.model.videostore.overview

/** A store course's overview: its details, prices and the states a buyer picks from. */
class GetOverviewModel {

    class OverViewCourseModel {
        var details: OverviewCourseDetailModel? = null
        var priceDetails: PriceDetails? = null
        var states: List<States>? = null
    }

    class PriceDetails {
        /**
         * The price is a Double while the total below is a Long, so arithmetic mixing the two
         * needs an explicit conversion.
         */
        var coursePrice: Double? = null
        var totalAmount: Long? = null
    }

    class OverviewCourseDetailModel {
        var name: String? = null
        var description: String? = null
        var label: CourseLabel? = null
        var discount: Float? = null
        var tag: Tag? = null
        var thumbnail: String? = null
    }

    class CourseLabel {
        var text: String? = null
        var iconUrl: String? = null
    }

    class Tag {
        var text: String? = null
    }

    class States {
        var name: String? = null
    }
}
