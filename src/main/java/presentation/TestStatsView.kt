package presentation

import co.valmera.app.data.model.tests.student.StudentTestStatsv2

/** The store test-stats screen as its presenter sees it. */
interface TestStatsView {
    fun onStatsUnavailable()
    fun onTestStatsLoaded(studentTestStats: StudentTestStatsv2)
}
