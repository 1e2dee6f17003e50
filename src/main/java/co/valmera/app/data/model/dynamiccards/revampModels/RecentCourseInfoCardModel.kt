package co.valmera.app.data.model.dynamiccards.revampModels

/** The course a checkout buys (sent as JSON in a deeplink's paramFour); amounts in paise. */
class RecentCourseInfoCardModel {
    var courseName: String? = null
    var couponCode: String? = null
    var currentAmount: Long? = null
    var isCouponApplied: Int? = null
    var courseList: ArrayList<Int>? = null
    var deliveryAddressId: Int? = null
    var returnUrl: String? = null
    var installmentId: Int? = null
    var courseStringArray: String? = null
}
