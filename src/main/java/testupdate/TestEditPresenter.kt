/*
 * Sends the test editor's three kinds of change through the data manager and reports the outcome
 * to the attached view. All three go through call, which runs the request on the io scheduler,
 * delivers the result on the ui scheduler and keeps the subscription in one composite. A timings
 * update may instead send the view to a CMS page returned by the server.
 */
package testupdate

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * [UpdateTestPresenter] over the server. A test whose edit the server hands to its CMS (`data.cmsUrl`) opens that page;
 * otherwise the screen hears the test's new time ([endTime], or the practice test's end time).
 */
class TestEditPresenter<V : UpdateTestView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : UpdateTestPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun attachView(view: V) {
        this.view = view
    }

    override fun getDataManager(): DataManager = dataManager

    override fun updateTest(test: TestBaseModel, endTime: String?, startTime: String?) = call(dataManager.updateBatchTest(test)) {
        // A missing or JSON-null cmsUrl counts as absent.
        val cmsUrl = it.get("cmsUrl")?.takeUnless { url -> url.isJsonNull }?.asString
        // Without a CMS page, the view gets endTime, then startTime, then an empty string. For
        // example, a null endTime with a startTime of "10:00" gives "10:00".
        if (cmsUrl != null) view?.openCmsTest(cmsUrl) else view?.onTestUpdated(endTime ?: startTime ?: "")
    }

    override fun updatePracticeTest(attachments: ArrayList<Attachment>?, test: TestBaseModel, correct: Double, incorrect: Double,
                                    unattempted: Double, totalQuestions: Int, batchTestId: Int, practiceTestId: Int,
                                    practiceBatchId: Int) = call(dataManager.updatePracticeTest(batchTestId, JsonObject().apply {
        // A null attachments list serialises to JSON null.
        add("attachments", Gson().toJsonTree(attachments))
        addProperty("correctMarks", correct)
        addProperty("incorrectMarks", incorrect)
        addProperty("unattemptedMarks", unattempted)
        addProperty("totalQuestions", totalQuestions)
        addProperty("practiceTestId", practiceTestId)
        addProperty("practiceBatchId", practiceBatchId)
    })) { view?.onTestUpdated(test.endTime ?: "") }

    override fun updateTestSections(test: TestBaseModel, sections: ArrayList<TestSections>, totalQuestions: Int) =
        call(dataManager.updateTestSections(test.batchTestId, sections, totalQuestions)) { view?.onTestUpdated(test.endTime ?: "") }

    private fun <T : Any> call(single: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(single.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ onSuccess(it) }, {
            ActivityUtils.logException(it)
            // Every error is logged first, and only a RetrofitException's message reaches the
            // view.
            view?.onError((it as? RetrofitException)?.getErrorMessage())
        }))
    }
}
