package mvp

import co.valmera.app.data.model.tests.stats.BatchStats

/** The test results screen as its presenter sees it ([onError] is the screen's own message of a failed call). */
interface TestPerformanceView {
    fun getStats(): BatchStats?
    fun onStatsLoaded(stats: BatchStats)
    fun onFetchError()
    fun onTestDeleted()
    fun onMarksUploaded(isAutosave: Boolean)
    fun onError(message: String?)
}
