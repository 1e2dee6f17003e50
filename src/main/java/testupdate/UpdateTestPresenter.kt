package testupdate

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import data.DataManager

/** The presenter of the test editor: sends a test's new timings, a practice paper, a test's sections. */
interface UpdateTestPresenter<V> {
    fun attachView(view: V)
    fun getDataManager(): DataManager
    fun updateTest(test: TestBaseModel, endTime: String?, startTime: String?)
    fun updatePracticeTest(attachments: ArrayList<Attachment>?, test: TestBaseModel, correct: Double, incorrect: Double,
                           unattempted: Double, totalQuestions: Int, batchTestId: Int, practiceTestId: Int, practiceBatchId: Int)
    fun updateTestSections(test: TestBaseModel, sections: ArrayList<TestSections>, totalQuestions: Int)
}
