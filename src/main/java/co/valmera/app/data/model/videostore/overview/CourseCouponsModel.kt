package co.valmera.app.data.model.videostore.overview

/** A course's coupons with the price each gives, and the submit button (its text and the amount to pay). */
class CourseCouponsModel {
    var data: Data? = null

    class Data {
        var couponsList: List<Coupon>? = null
        var label: Label? = null
    }

    class Coupon {
        var priceDetails: List<PriceRow>? = null
    }

    class PriceRow {
        var title: String? = null
        var amount: Long? = null
    }

    class Label {
        var submitButton: SubmitButton? = null
    }

    class SubmitButton {
        var text: String? = null
        var value: Long? = null
    }
}
