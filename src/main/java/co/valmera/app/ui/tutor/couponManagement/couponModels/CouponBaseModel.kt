package co.valmera.app.ui.tutor.couponManagement.couponModels

/** A coupon call's answer: the coupon stored. */
class CouponBaseModel {
    var data: Data? = null

    class Data {
        var coupon: Coupon? = null
    }

    class Coupon {
        var code: String? = null
    }
}
