package co.valmera.app.ui.tutor.couponManagement.couponModels

/** A coupon call's answer: the coupon stored (the details call adds the number of students it applies to). */
class CouponBaseModel {
    var data: Data? = null

    class Data {
        var coupon: Coupon? = null
    }

    class Coupon {
        var code: String? = null
        var percentOff: Int? = null
        var validTill: String? = null
        var studentCount: Int? = null
    }
}
