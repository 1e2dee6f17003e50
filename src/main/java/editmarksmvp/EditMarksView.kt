/*
 * Callbacks to the marks editor: page loads (update is true for a later page), loading done, fetch
 * errors, upload result, a student's stats and a test link.
 */
package editmarksmvp

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2

/** The marks editor as its presenter sees it. */
interface EditMarksView {
    fun onFetchError()
    fun onLoadingDone()
    fun onUploadStatus(success: Boolean)
    fun onStatsLoaded(stats: BatchStats, update: Boolean)
    fun onTestStatsLoaded(stats: StudentTestStatsv2)
    fun onTestLinkLoaded(link: TestLinkModel.TestLink, test: TestBaseModel)
}
