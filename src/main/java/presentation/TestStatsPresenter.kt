package presentation

/** Loads a student's results of a store test for the test-stats screen. */
interface TestStatsPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchTestStats(courseId: Int, batchTestId: String, contentId: Int)
}
