/*
 * The newX methods are called on an instance; they store the type and ids in arguments and use -1
 * for the ids they do not take. call() picks the data manager request from the type and those
 * arguments. load() subscribes on io, shows the rows or an empty or error text on ui, and tells a
 * hosting activity that implements Listener whether sharing makes sense. initViews loads at once
 * for every type except INSTITUTE, which waits for refreshData. rows keeps the last entries shown,
 * so getShareContent can build the text and a picture of the laid-out page.
 */
package co.valmera.app.ui.common.leaderboard

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.drawToBitmap
import co.valmera.app.R
import co.valmera.app.data.model.tests.LeaderboardEntry
import co.valmera.app.ui.base.BaseFragment
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.util.Locale
import javax.inject.Inject

/**
 * One page of the leaderboard: the ranking the server keeps for its type — BATCH (a batch test), INSTITUTE (a test
 * in all batches) or COURSE (a store test). The INSTITUTE page loads when it is selected ([refreshData]).
 */
class LeaderBoardFragment : BaseFragment() {

    /** What the share button sends: a picture of the page and the ranking as text. */
    class ShareContent(val bitmap: Bitmap?, val shareText: String?)

    /** The host, told whether there is a ranking to share. */
    interface Listener {
        /**
         * visible is true only when a load returned at least one row. checkPosition is true for
         * the first load from initViews and false for a refreshData load.
         */
        fun onShareButtonVisibility(visible: Boolean, checkPosition: Boolean)
    }

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    /**
     * Cleared in onDestroy, so no result arrives after the fragment is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * The last list passed to show; it is empty until the first load, and getShareContent reads
     * it.
     */
    private var rows: List<LeaderboardEntry> = emptyList()
    /**
     * Null before onCreateView; show then updates only rows.
     */
    private var list: LinearLayout? = null

    /**
     * Returns this same instance with its arguments set: newBatchInstance(10, "BATCH", 5, 7)
     * stores limit 10, test 5 and batch test 7, with content and course set to -1.
     */
    fun newBatchInstance(limit: Int, type: String, testId: Int, batchTestId: Int): LeaderBoardFragment =
        withArguments(type, limit = limit, testId = testId, batchTestId = batchTestId)

    fun newBatchTestInstance(type: String, testId: Int, batchTestId: Int): LeaderBoardFragment =
        withArguments(type, testId = testId, batchTestId = batchTestId)

    fun newInstituteInstance(type: String, testId: Int): LeaderBoardFragment = withArguments(type, testId = testId)

    fun newCourseInstance(limit: Int, contentId: Int, courseId: Int, type: String): LeaderBoardFragment =
        withArguments(type, limit = limit, contentId = contentId, courseId = courseId)

    /**
     * Every key is written, so arg() reads -1 and not a missing value for the unused ids.
     */
    private fun withArguments(type: String, limit: Int = -1, testId: Int = -1, batchTestId: Int = -1,
                              contentId: Int = -1, courseId: Int = -1) = apply {
        arguments = Bundle().apply {
            putString(ARG_TYPE, type)
            putInt(ARG_LIMIT, limit)
            putInt(ARG_TEST_ID, testId)
            putInt(ARG_BATCH_TEST_ID, batchTestId)
            putInt(ARG_CONTENT_ID, contentId)
            putInt(ARG_COURSE_ID, courseId)
        }
    }

    /**
     * Empty when there are no arguments, and call() then falls through to the batch request.
     */
    private val type: String get() = arguments?.getString(ARG_TYPE) ?: ""

    /**
     * Gives -1 both for an absent key and for absent arguments.
     */
    private fun arg(key: String): Int = arguments?.getInt(key, -1) ?: -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getFragmentComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 16).toInt()
        list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        return ScrollView(context).apply { addView(list) }
    }

    override fun initViews(view: View) {
        // INSTITUTE is skipped here and loads only through refreshData.
        if (type != "INSTITUTE") load(checkPosition = true)
    }

    /** Loads the ranking again; [shouldClear] empties the page first. */
    fun refreshData(shouldClear: Boolean) {
        // show with null empty text clears both rows and the view without adding a message.
        if (shouldClear) show(emptyList(), null)
        load(checkPosition = false)
    }

    fun getShareContent(): ShareContent {
        // A picture is taken only of a laid-out view with a non-zero size, since drawToBitmap
        // needs one; otherwise the bitmap is null.
        val page = view?.takeIf { ViewCompat.isLaidOut(it) && it.width > 0 && it.height > 0 }
        // The leaderboard heading and a newline come first, then one line for each row: two rows
        // give three lines, and no rows give just the heading.
        val text = rows.joinToString("\n", getString(R.string.leaderboard) + "\n") { rowText(it) }
        return ShareContent(page?.drawToBitmap(), text)
    }

    private fun call(): Single<List<LeaderboardEntry>> {
        // A limit of 0 or less, including the -1 default, becomes null, so no limit is passed.
        val limit = arg(ARG_LIMIT).takeIf { it > 0 }
        // INSTITUTE uses the test id, COURSE uses the course and content ids, and any other type,
        // including BATCH, uses the batch test id.
        return when (type) {
            "INSTITUTE" -> dataManager.fetchInstituteLeaderboard(arg(ARG_TEST_ID), limit)
            "COURSE" -> dataManager.fetchCourseLeaderboard(arg(ARG_COURSE_ID), arg(ARG_CONTENT_ID), limit)
            else -> dataManager.fetchBatchLeaderboard(arg(ARG_BATCH_TEST_ID), limit)
        }
    }

    private fun load(checkPosition: Boolean) {
        disposables.add(call().subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
            // An empty result shows the leaderboard_empty text and hides sharing.
            show(it, getString(R.string.leaderboard_empty))
            (activity as? Listener)?.onShareButtonVisibility(it.isNotEmpty(), checkPosition)
        }, {
            // On an error the exception is logged, the error text replaces the rows, and sharing
            // is hidden.
            ActivityUtils.logException(it)
            show(emptyList(), getString(R.string.error_loading_try_again))
            (activity as? Listener)?.onShareButtonVisibility(false, checkPosition)
        }))
    }

    /** The rows, or [emptyText] when there are none. */
    private fun show(entries: List<LeaderboardEntry>, emptyText: String?) {
        // rows is updated even without a view, so the share text follows the last load.
        rows = entries
        val list = list ?: return
        list.removeAllViews()
        // listOfNotNull drops a null emptyText, so no row is added for it.
        val texts = if (entries.isEmpty()) listOfNotNull(emptyText) else entries.map { rowText(it) }
        texts.forEach { list.addView(TextView(context).apply { text = it; textSize = 16f }) }
    }

    /**
     * Fills the row string with the rank, the name (empty when null) and the formatted marks and
     * maximum marks.
     */
    private fun rowText(entry: LeaderboardEntry): String =
        getString(R.string.leaderboard_row, entry.rank, entry.name ?: "", marks(entry.marks), marks(entry.maxMarks))

    /**
     * null gives "-", 42.0 gives "42" and 42.5 gives "42.50", using the default locale's decimal
     * sign.
     */
    private fun marks(value: Double?): String = when {
        value == null -> "-"
        value % 1.0 == 0.0 -> value.toLong().toString()
        else -> String.format(Locale.getDefault(), "%.2f", value)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private companion object {
        /**
         * These keys are shared by the builders, which write them, and by arg() and type, which
         * read them.
         */
        const val ARG_TYPE = "PARAM_TYPE"
        const val ARG_LIMIT = "PARAM_LIMIT"
        const val ARG_TEST_ID = "PARAM_TEST_ID"
        const val ARG_BATCH_TEST_ID = "PARAM_BATCH_TEST_ID"
        const val ARG_CONTENT_ID = "PARAM_CONTENT_ID"
        const val ARG_COURSE_ID = "PARAM_COURSE_ID"
    }
}
