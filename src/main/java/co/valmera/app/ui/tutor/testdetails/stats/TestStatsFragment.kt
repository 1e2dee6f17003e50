/*
 * Shows a batch test's header and, when stats were passed in, its totals, averages, a
 * present/absent pie and a paged list of students' marks. initViews reads the arguments that
 * newInstance stores. If stats exist, it injects the fragment, attaches it to the presenter and
 * requests the first page. The scroll listener requests each later page, and every page comes back
 * through onStatsLoaded into the marks adapter. The host activity serves as StatsListener only
 * between onAttach and onDetach. Without stats, none of the adapter, injection or presenter setup
 * runs, so onDestroyView checks that the presenter exists before detaching it.
 */
package co.valmera.app.ui.tutor.testdetails.stats

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.ButterKnife
import co.valmera.app.R
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.tutor.testdetails.StudentMarkAdapter
import co.valmera.app.utils.AppConstants
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import editmarksmvp.EditMarksPresenter
import editmarksmvp.EditMarksView
import editmarksmvp.MvpPresenter
import helpers.DateUtils2
import java.util.Locale
import javax.inject.Inject

/**
 * A batch test's results: the test, its averages and totals, a pie of who appeared, and the students' marks sorted
 * by name or marks, page by page as the list reaches its end. Without [BatchStats] (an online test nobody took yet) it
 * says there are no results. Editing the marks and the leaderboard go through the host ([StatsListener]) and LeaderBoardActivity.
 */
class TestStatsFragment : BaseFragment(), StudentMarkAdapter.MarkChangeListener, EditMarksView {

    /** The test results screen. */
    interface StatsListener {
        fun onStatsChanged()
        fun onRetryStats()
        fun onEditMarksRequested()
        /**
         * onEditMarksClicked checks this before calling onEditMarksRequested; when it returns
         * false, the faculty access error is shown instead.
         */
        fun hasEditPermission(): Boolean
    }

    /**
     * Each view field is nullable and every use below goes through a safe call, so a view that is
     * null only skips its update.
     */
    @JvmField var tv_test_name: TextView? = null
    @JvmField var tv_assignee_name: TextView? = null
    @JvmField var tv_test_time: TextView? = null
    @JvmField var tv_test_date: TextView? = null
    @JvmField var ll_online_label: LinearLayout? = null
    @JvmField var ll_offline_label: LinearLayout? = null
    @JvmField var ll_practice_label: LinearLayout? = null
    @JvmField var common_layout_footer: View? = null
    @JvmField var tv_no_stats: TextView? = null
    @JvmField var rv_students_marks: RecyclerView? = null
    @JvmField var chart_batch_test_stats: PieChart? = null
    @JvmField var tv_avg_grade: TextView? = null
    @JvmField var ll_avg_grade: LinearLayout? = null
    @JvmField var tv_total_marks: TextView? = null
    @JvmField var tv_avg_marks: TextView? = null
    @JvmField var tv_avg_time_taken_label: TextView? = null
    @JvmField var tv_avg_time_taken: TextView? = null
    @JvmField var tv_mins: TextView? = null
    @JvmField var tv_total_students: TextView? = null
    @JvmField var tv_appeared_students: TextView? = null
    @JvmField var b_edit_marks: Button? = null
    @JvmField var b_show_leaderBoard: Button? = null
    @JvmField var ll_stats: LinearLayout? = null
    @JvmField var llHeader: LinearLayout? = null
    @JvmField var rl_online_data: RelativeLayout? = null
    @JvmField var ll_students: View? = null
    @JvmField var ll_score: View? = null
    @JvmField var cv_pie_chart: CardView? = null

    /**
     * Holds the host when it implements StatsListener, and null otherwise or after onDetach; while
     * it is null, onEditMarksClicked does nothing.
     */
    private var listener: StatsListener? = null
    /**
     * Read from the arguments; null means no results, and then the adapter, injection and
     * presenter are never set up.
     */
    private var stats: BatchStats? = null
    /**
     * Set in initViews from the required PARAM_TEST argument; the scroll listener and
     * onViewLeaderClicked read it, so they depend on initViews having run.
     */
    private lateinit var test: TestBaseModel
    /**
     * Stays null when there are no stats, which turns the sort and page callbacks into no-ops.
     */
    private var marksAdapter: StudentMarkAdapter? = null

    /**
     * Injected in initViews only after the stats null check, so it can be uninitialised for a
     * screen without results.
     */
    @Inject
    lateinit var presenter: MvpPresenter<EditMarksView>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves the listener null for a host that does not implement StatsListener,
        // rather than throwing.
        listener = context as? StatsListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_test_stats, container, false)
        setUnbinder(ButterKnife.bind(this, view))
        return view
    }

    override fun initViews(view: View) {
        val args = requireArguments()
        // Throws if the argument is absent; newInstance always puts it.
        test = args.getParcelable(PARAM_TEST)!!
        stats = args.getParcelable(PARAM_STATS)
        val online = test.testType == AppConstants.TestMode.Online.value
        tv_test_name?.text = test.testName
        tv_assignee_name?.text = getString(R.string.by_person, test.tutorName ?: "")
        // Offline tests show their start time and the others their end time; the date and the time
        // below both come from this one value.
        val time = if (test.testType == AppConstants.TestMode.Offline.value) test.startTime else test.endTime
        tv_test_date?.text = DateUtils2.convertDateFormat(time, DateUtils2.getDefaultFormat(), DateUtils2.DATE_PATTERN)
        tv_test_time?.text = DateUtils2.convertDateFormat(time, DateUtils2.getDefaultFormat(), "hh:mm a")
        ll_online_label?.visibility = visibleIf(online)
        ll_offline_label?.visibility = visibleIf(test.testType == AppConstants.TestMode.Offline.value)
        ll_practice_label?.visibility = visibleIf(test.testType == AppConstants.TestMode.Practice.value)
        common_layout_footer?.visibility = View.GONE
        // The edit button is shown only for offline tests and the leaderboard button only for the
        // others, so exactly one of them is visible.
        b_edit_marks?.visibility = visibleIf(test.testType == AppConstants.TestMode.Offline.value)
        b_show_leaderBoard?.visibility = visibleIf(test.testType != AppConstants.TestMode.Offline.value)

        // Copies the field into a local so that the null checks below can smart-cast it.
        val stats = stats
        tv_no_stats?.visibility = visibleIf(stats == null)
        ll_stats?.visibility = visibleIf(stats != null)
        // Returning here skips the chart, the adapter and the presenter, which leaves the
        // presenter uninjected.
        if (stats == null) return
        tv_total_students?.text = stats.totalStudents.toString()
        tv_appeared_students?.text = stats.appearedStudents.toString()
        tv_total_marks?.text = marks(stats.maxMarks)
        // A missing average shows "-" instead of a number.
        tv_avg_marks?.text = stats.avgMarks?.let { marks(it) } ?: "-"
        ll_avg_grade?.visibility = visibleIf(stats.avgGrade != null)
        tv_avg_grade?.text = stats.avgGrade
        // The online row appears only when the test's type is online and the PARAM_IS_ONLINE
        // argument is also true.
        rl_online_data?.visibility = visibleIf(online && isOnline())
        tv_avg_time_taken?.text = stats.avgTimeTaken ?: "-"
        // Present is appearedStudents and absent is total minus appeared, floored at zero. For
        // example, 30 total and 24 appeared gives 24 and 6, while 30 appeared out of 28 gives 0
        // absent. The two colours apply to the entries in that order.
        chart_batch_test_stats?.data = PieData(PieDataSet(listOf(
            PieEntry(stats.appearedStudents.toFloat(), getString(R.string.students_present)),
            PieEntry((stats.totalStudents - stats.appearedStudents).coerceAtLeast(0).toFloat(), getString(R.string.student_absent))
        ), getString(R.string.test_overview)).apply { setColors(Color.rgb(46, 125, 50), Color.rgb(198, 40, 40)) })
        // Redraws the chart so the data just set appears.
        chart_batch_test_stats?.invalidate()

        // Starts with an empty list and the test's maxMarks; rows arrive through onStatsLoaded.
        marksAdapter = StudentMarkAdapter(requireContext(), ArrayList(), stats.maxMarks, this, false, false)
        rv_students_marks?.layoutManager = LinearLayoutManager(requireContext())
        rv_students_marks?.adapter = marksAdapter
        // Injection happens here, after the early return, which is why presenter is lateinit and
        // checked in onDestroyView.
        getFragmentComponent().inject(this)
        // The view must be attached before loadMarks so the results have somewhere to go.
        presenter.attachView(this)
        // The first load passes true, where later pages from the scroll listener pass false.
        presenter.loadMarks(true, test.batchTestId, null, true, test.onlineTestType)
        rv_students_marks?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The cast relies on the LinearLayoutManager set above. With 20 rows, a last
                // visible position of 19 gives 19 + 1 == 20, which asks for the next page.
                val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // The next page loads once the last row shows, unless a page is on its way or none is left.
                if (last + 1 == marksAdapter?.itemCount && !presenter.isLoading() && presenter.hasMoreData()) {
                    presenter.loadMarks(false, test.batchTestId, null, true, test.onlineTestType)
                }
            }
        })
    }

    override fun onDestroyView() {
        // The presenter exists only when stats were present, so the check avoids touching an
        // uninitialised lateinit.
        if (::presenter.isInitialized) presenter.detachView()
        super.onDestroyView()
    }

    override fun onStatsLoaded(stats: BatchStats, update: Boolean) {
        // An empty page is ignored, so the adapter keeps its rows; the update flag is passed
        // through unchanged.
        if (stats.students.isNotEmpty()) marksAdapter?.setStudents(stats.students, update)
    }

    override fun onFetchError() = showError(getString(R.string.error_fetching_stats_try_again))

    /**
     * This and the other empty EditMarksView callbacks have no use on this screen.
     */
    override fun onLoadingDone() {}

    override fun onUploadStatus(success: Boolean) {}

    override fun onTestStatsLoaded(stats: StudentTestStatsv2) {}

    override fun onTestLinkLoaded(link: TestLinkModel.TestLink, test: TestBaseModel) {}

    /**
     * Reads the argument at each call rather than keeping a copy.
     */
    private fun isOnline(): Boolean = requireArguments().getBoolean(PARAM_IS_ONLINE)

    fun onEditMarksClicked() {
        // Without a host listener the click is ignored.
        val listener = listener ?: return
        if (listener.hasEditPermission()) listener.onEditMarksRequested() else showError(getString(R.string.faculty_access_error))
    }

    fun onViewLeaderClicked() {
        // Opens the leaderboard for this batch test only, with the presenter's page size as its
        // limit.
        startActivity(Intent(requireContext(), LeaderBoardActivity::class.java)
            .putExtra("PARAM_TYPE", "TYPE_BATCH_ONLY")
            .putExtra("PARAM_BATCH_TEST_ID", test.batchTestId)
            .putExtra("PARAM_LIMIT", EditMarksPresenter.PAGE_SIZE))
    }

    fun onNamesSortClicked() {
        // The name is lower-cased in the default locale, so letter case does not change the order.
        marksAdapter?.sortBy { it.name?.lowercase(Locale.getDefault()) }
    }

    fun onMarksSortClicked() {
        // The keys are negated marks, so an ascending sort puts the highest first: marks 8, 5 and
        // none give keys -8, -5 and 1, which orders the student without marks last.
        marksAdapter?.sortBy { -(it.marks ?: -1.0) }
    }

    override fun onStudentMarkUpdated(marks: StudentMarks, changed: Boolean) {}

    /**
     * GONE rather than INVISIBLE, so hidden views take no space in the layout.
     */
    private fun visibleIf(show: Boolean) = if (show) View.VISIBLE else View.GONE

    /**
     * Two decimals in the default locale, so 45.0 becomes "45.00" where the decimal mark is a dot.
     */
    private fun marks(value: Double) = String.format(Locale.getDefault(), "%.2f", value)

    companion object {
        const val TAG = "TestStatsFragment"
        private const val PARAM_STATS = "PARAM_TEST_STATS"
        private const val PARAM_TEST = "param_test"
        private const val PARAM_IS_ONLINE = "PARAM_IS_ONLINE"

        @JvmStatic
        fun newInstance(stats: BatchStats?, test: TestBaseModel, isOnline: Boolean) = TestStatsFragment().apply {
            arguments = Bundle().apply {
                putParcelable(PARAM_STATS, stats)
                putParcelable(PARAM_TEST, test)
                putBoolean(PARAM_IS_ONLINE, isOnline)
            }
        }
    }
}
