package co.valmera.app.data.model.videostore.overview

/** The answer to applying a coupon: [errors] when it was refused, else the redemption. */
class CourseCouponApplyModel {
    var errors: ArrayList<CouponError>? = null
    var data: Data? = null

    class CouponError {
        private var errorText: String? = null
        fun getErrorText(): String? = errorText
    }

    class Data {
        var redemptionId: String? = null
    }
}
