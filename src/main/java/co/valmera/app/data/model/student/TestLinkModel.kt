package co.valmera.app.data.model.student

/** Where a batch test is taken: `testLink` (null when the test has none). */
class TestLinkModel {
    var testLink: TestLink? = null

    /** [onlineTestType] is an AppConstants.TestSource value; [isNative] a TriState value. */
    class TestLink {
        var onlineTestType: Int = 0
        var url: String? = null
        var isNative: Int? = null
        var testId: Int? = null
        var cmsAccessToken: String? = null
    }
}
