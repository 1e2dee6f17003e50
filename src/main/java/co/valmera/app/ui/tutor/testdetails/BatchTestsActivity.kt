/*
 * Loads a batch's tests from DataManager and shows one tappable row per test, with a message view
 * for empty results and errors. load reads the batch code from the deeplink extra, runs the
 * request on the io scheduler and hands the result to show on the ui scheduler. A tap starts
 * TestPerformanceActivity for a result, and onActivityResult calls load again when that screen
 * reports a deletion. onDestroy clears the shared CompositeDisposable so that no answer is handled
 * after the screen is destroyed.
 */
package co.valmera.app.ui.tutor.testdetails

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.tests.BatchTestsModel
import co.valmera.app.ui.base.BaseActivity
import data.DataManager
import helpers.ActivityUtils
import helpers.DateUtils2
import helpers.DeeplinkNavigator
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * A batch's tests (the BATCH_TESTS deeplink, paramOne the batch code): a plain list whose tap opens the test's results
 * (TestPerformanceActivity). The list is loaded again when a test was deleted there.
 */
class BatchTestsActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()
    private lateinit var list: LinearLayout
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_tests)
        activityComponent.inject(this)
        setTitle(R.string.testperf_batch_tests)
        list = findViewById(R.id.ll_batch_tests)
        message = findViewById(R.id.tv_batch_tests_message)
        // This is the first load; load runs again after a test is deleted.
        load()
    }

    private fun load() {
        // The batch code is read again on each load; a missing deeplink gives a null code, which
        // is passed on as it is.
        val code = intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK_MODEL)?.paramOne
        showLoading()
        // doFinally hides the loading view on success and on error alike.
        disposables.add(dataManager.fetchBatchTests(code).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .doFinally { hideLoading() }
            .subscribe({ show(it) }, {
                // On failure the earlier rows stay, and the message view shows the retry text.
                ActivityUtils.logException(it)
                message.setText(R.string.error_loading_try_again)
                message.visibility = View.VISIBLE
            }))
    }

    private fun show(model: BatchTestsModel) {
        title = model.batch?.name
        // Old rows are removed so that a reload after a deletion does not duplicate them.
        list.removeAllViews()
        message.setText(R.string.testperf_no_tests)
        // The no-tests text is set every time but shown only for an empty list, and hiding the
        // view also clears an earlier error message.
        message.visibility = if (model.tests.isEmpty()) View.VISIBLE else View.GONE
        // 16 dp in pixels: at a density of 2.0 that is 32 px.
        val padding = (resources.displayMetrics.density * 16).toInt()
        model.tests.forEach { test ->
            list.addView(TextView(this).apply {
                text = test.testName
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    // TestPerformanceActivity receives these extras, and its result comes back to
                    // onActivityResult with REQUEST_TEST.
                    startActivityForResult(Intent(this@BatchTestsActivity, TestPerformanceActivity::class.java)
                        .putExtra("param_test", test)
                        .putExtra("param_batch_details", model.batch)
                        .putExtra("param_coowner_settings", model.coownerSettings)
                        .putExtra("param_is_ongoing", isOngoing(test.endTime)), REQUEST_TEST)
                }
            })
        }
    }

    /** A test is ongoing until its end time. */
    private fun isOngoing(endTime: String?): Boolean {
        // A null or unparsable end time counts as not ongoing.
        val end = DateUtils2.parseCalendar(endTime, DateUtils2.getDefaultFormat()) ?: return false
        // The end must be strictly in the future; an end time equal to now counts as over.
        return end.timeInMillis > System.currentTimeMillis()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Only the deletion result for REQUEST_TEST reloads; every other result leaves the list as
        // it is.
        if (requestCode == REQUEST_TEST && resultCode == RESULT_TEST_DELETED) load()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private companion object {
        const val REQUEST_TEST = 1017
        const val RESULT_TEST_DELETED = 4544
    }
}
