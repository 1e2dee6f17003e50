package co.valmera.app.data.model.bundlerecommendation

/** The courses sold together with a store course (`data{courses[{courseId, name, amount}]}`). */
class BaseBundleModel {
    var data: Data? = null

    class Data {
        var courses: List<BundleCourse>? = null
    }

    class BundleCourse {
        var courseId: Int = 0
        var name: String? = null
        var amount: Long? = null
    }
}
