package testupdate

/** The test editor as its presenter sees it ([onError] is the screen's own message of a failed call). */
interface UpdateTestView {
    fun onTestUpdated(testTime: String)
    fun openCmsTest(url: String)
    fun onError(message: String?)
}
