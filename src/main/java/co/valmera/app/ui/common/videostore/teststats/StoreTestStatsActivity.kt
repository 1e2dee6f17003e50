/*
 * Shows a student's results for one test. onCreate checks and reads the launch extras, injects and
 * attaches the presenter, then asks it for stats, and the presenter answers through the
 * TestStatsView callbacks. onTestStatsLoaded passes the stats to the first-attempt, last-attempt
 * or subjective binders, picks the reattempt and attempts-left widgets, and shows how the rank
 * moved between attempts. The isSubjective flag, read once in onCreate, decides which layouts are
 * used. Buttons open solutions, the leaderboard or a reattempt flow, and a result under request
 * code 511 or 512 closes this screen with RESULT_OK.
 */
package co.valmera.app.ui.common.videostore.teststats

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil

import co.valmera.app.R
import co.valmera.app.data.model.tests.student.StudentTestStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.Label
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.ImageUtils

import utils.ViewUtils

import databinding.ActivityStoreTestStatsBinding

import adapters.SectionsAdapter

import presentation.TestStatsPresenter
import presentation.TestStatsView

import java.util.Locale

import javax.inject.Inject

/**
 * Serves as the presenter's view and as the listener handed to SectionsAdapter for the per-section
 * rows.
 */
class StoreTestStatsActivity : BaseActivity(), TestStatsView, SectionsAdapter.SectionListener {

    /**
     * Assigned in onCreate before anything else touches it; every bind method and callback assumes
     * it is set.
     */
    lateinit var binding: ActivityStoreTestStatsBinding

    @Inject
    lateinit var presenter: TestStatsPresenter<TestStatsView>

    /**
     * Set in onCreate from IS_SUBJECTIVE_TEST. When true, onTestStatsLoaded binds the single
     * attempt to the submitted or evaluated layout and hides reattempt.
     */
    var isSubjective: Boolean = false
    /**
     * Copied from the launch extras in onCreate. The course and content ids go to the leaderboard,
     * and the batch test id goes to the instructions screen.
     */
    var courseId: Int? = null
    var contentId: Int? = null
    var batchTestId: String? = null
    /**
     * The initial -1 is replaced in initFromIntent by PARAM_IS_TEST_NATIVE, again -1 when that
     * extra is absent. openInstructionsOrCms passes it to ViewUtils.isTrue to pick the native or
     * web flow.
     */
    var testNativeFlag: Int? = -1
    /**
     * Read in initFromIntent and null when the extra is missing. The web flow sends cmsUrl, and
     * the instructions flow sends cmsAct.
     */
    var cmsUrl: String? = null
    var cmsAct: String? = null


    companion object Launcher {
        /**
         * The extra keys must match the ones read in onCreate and the bind methods. The emblem, a
         * Label, is read back in bindSubjectiveResult.
         */
        fun buildIntent(context: Context, contentModel: ContentBaseModel): Intent {
            // Course, content and batch-test ids plus attempts remaining are the four extras
            // onCreate requires. If any is missing, the activity finishes at once.
            return Intent(context, StoreTestStatsActivity::class.java)
                .putExtra("PARAM_COURSE_ID", contentModel.courseId)
                .putExtra("PARAM_BATCH_TEST_ID", contentModel.testId)
                .putExtra("PARAM_CONTENT_ID", contentModel.id)
                .putExtra("PARAM_TEST_NAME", contentModel.name)
                .putExtra("PARAM_NO_OF_ATTEMPTS", contentModel.numberOfAttemptsRemaining)
                .putExtra("IS_SUBJECTIVE_TEST", ViewUtils.isTrue(contentModel.typeOfTest))
                .putExtra("PARAM_EMBLEM", contentModel.emblem)
        }
    }

    /**
     * Presenter callback with an empty body, so the screen stays as onCreate laid it out.
     */
    override fun onStatsUnavailable() {

    }

    /**
     * Presenter callback with the fetched stats. Steps run in a fixed order: result label,
     * attempts and reattempt, first attempt, last attempt, rank change. The subjective branch sets
     * the label's visibility again after the generic check.
     */
    override fun onTestStatsLoaded(studentTestStats: StudentTestStatsv2) {
        binding.tvTestName.setText(intent.getStringExtra("PARAM_TEST_NAME"))

        if (CommonUtils.isTextNotEmpty(studentTestStats.resultLabel)) {
            binding.tvResultLabel.setVisibility(View.VISIBLE)
            binding.tvResultLabel.setText(studentTestStats.resultLabel)
        } else {
            binding.tvResultLabel.setVisibility(View.GONE)
        }

        // onCreate refuses to start without this extra, so -1 here is a value the caller sent. -1
        // shows reattempt with no count, and 0 hides both. Any other value, say 3, fills the
        // attempts-left text with 3 and shows reattempt.
        val numOfAttemptsRemaining = intent.getIntExtra("PARAM_NO_OF_ATTEMPTS", -1)
        if (isSubjective) {
            binding.tvResultLabel.setText(studentTestStats.resultLabel)
            // For subjective tests the label is visible only while a first attempt exists and is
            // not yet evaluated, overriding the choice made above.
            binding.tvResultLabel.setVisibility(ViewUtils.toVisibility(studentTestStats.firstAttempt != null && !studentTestStats.firstAttempt!!.isEvaluated))
            binding.btnReattempt.setVisibility(View.GONE)

        } else if (numOfAttemptsRemaining == -1) {
            binding.layoutAttemptsLeft.setVisibility(View.GONE)
            binding.btnReattempt.setVisibility(View.VISIBLE)
            binding.btnReattempt.setText(R.string.label_reattempt_test)

        } else if (numOfAttemptsRemaining == 0) {
            binding.btnReattempt.setVisibility(View.GONE)
            binding.layoutAttemptsLeft.setVisibility(View.GONE)

        } else {
            binding.layoutAttemptsLeft.setVisibility(View.VISIBLE)
            binding.tvAttemptsLeft.setVisibility(View.VISIBLE)
            binding.tvAttemptsLeft.text = String.format(Locale.getDefault(), getString(R.string.you_have_more_attemots_left), numOfAttemptsRemaining)
            binding.btnReattempt.setVisibility(View.VISIBLE)
            binding.btnReattempt.setText(R.string.label_reattempt_test)

        }

        // A subjective test has no first-attempt panel; its attempt goes to the submitted or
        // evaluated layout instead.
        if (studentTestStats.firstAttempt != null) {
            if (isSubjective) {
                bindSubjectiveResult(studentTestStats.firstAttempt)
            } else {
                bindFirstAttempt(studentTestStats.firstAttempt)
                binding.layoutFirstAttempt.setVisibility(View.VISIBLE)
            }
        } else {
            binding.layoutFirstAttempt.setVisibility(View.GONE)
        }

        // The last attempt is bound whatever isSubjective is, unlike the first attempt.
        if (studentTestStats.lastAttempt != null) {
            bindLastAttempt(studentTestStats.lastAttempt)
            binding.layoutLastAttempt.setVisibility(View.VISIBLE)
        } else {
            binding.layoutLastAttempt.setVisibility(View.GONE)
        }

        // rank change between the first and the last attempt
        try {
            // Rank 0 means no rank, so a change is shown only when both attempts have one. A lower
            // rank number is better. First 12 and last 5 gives diff 7 with the up arrow. First 5
            // and last 12 gives -7, shown as 7 with the down arrow.
            if (studentTestStats.firstAttempt != null && studentTestStats.lastAttempt != null) {
                binding.tvRankTitle.setText(getString(R.string.projected_rank))
                if (studentTestStats.firstAttempt!!.rank != 0 && studentTestStats.lastAttempt!!.rank != 0) {
                    binding.tvRankChange.setVisibility(View.VISIBLE)
                    var diff = studentTestStats.firstAttempt!!.rank - studentTestStats.lastAttempt!!.rank
                    if (diff > 0) {
                        binding.tvRankChange.setText(diff.toString())
                        binding.tvRankChange.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
                    } else if (diff != 0) {
                        diff *= -1
                        binding.tvRankChange.setText(diff.toString())
                        binding.tvRankChange.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
                    }
                }
            }
        } catch (exception: Exception) {
            // Any exception while binding the change hides the change view, and the rest of the
            // screen stays as bound.
            binding.tvRankChange.setVisibility(View.GONE)
            exception.printStackTrace()
        }
    }

    /**
     * Fills the first-attempt panel, the average, the sections list and the first rank. A null
     * scoredMarks counts as absent: the score shows the absent string, max marks hide and the
     * grade is a dash.
     */
    fun bindFirstAttempt(firstAttempt: StudentTestStats?) {
        if (firstAttempt == null) return

        binding.layoutFirstAttempt.setVisibility(View.VISIBLE)

        // work on heading
        if (firstAttempt.scoredMarks == null) {
            binding.tvFirstScore.text = getString(R.string.absent)
            binding.tvFirstMaxMarks.setVisibility(View.GONE)
            binding.tvFirstGrade.setText("-")
        } else {
            // Formatted with two decimals in the default locale. A score of 45.5 out of 100 shows
            // as 45.50 and " /100.00", using the locale's decimal separator.
            binding.tvFirstScore.text = String.format(Locale.getDefault(), "%.2f", firstAttempt.scoredMarks)
            binding.tvFirstMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", firstAttempt.maxMarks)
            if (firstAttempt.studentObtainedGrade != null)
                binding.tvFirstGrade.text = firstAttempt.studentObtainedGrade!!.uppercase()
        }

        // work on avg
        if (firstAttempt.avgMarks != null) {
            // The average is shown against the same maxMarks as the student's own score.
            binding.tvAvgScore.text = String.format(Locale.getDefault(), "%.2f", firstAttempt.avgMarks)
            binding.tvAvgMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", firstAttempt.maxMarks)
        } else {
            binding.tvAvgScore.text = "-"
            binding.tvAvgMaxMarks.setVisibility(View.GONE)
        }

        // Time strings are shown as received. When null, the view keeps its layout text.
        if (firstAttempt.studentTimeTaken != null)
            binding.tvFirstTimeTaken.text = firstAttempt.studentTimeTaken

        if (firstAttempt.avgTimeTaken != null)
            binding.tvAvgTimeTaken.text = firstAttempt.avgTimeTaken

        // TextUtils.isEmpty covers both null and "". The click listener below is set regardless,
        // but a hidden button cannot be clicked, so the !! in openSolutionForAttempt runs only for
        // a non-empty URL.
        if (TextUtils.isEmpty(firstAttempt.solutionUrl)) {
            binding.btnFirstSolution.setVisibility(View.GONE)
        } else {
            binding.btnFirstSolution.setVisibility(View.VISIBLE)
        }

        binding.btnFirstSolution.setOnClickListener { v -> openSolutionForAttempt(this, firstAttempt, v) }

        // work on sections/subjects stats
        if (firstAttempt.sectionsList != null && firstAttempt.sectionsList!!.size > 0) {
            binding.layoutSections.setVisibility(View.VISIBLE)
            // The adapter gets this activity both as context and as SectionListener; the two
            // boolean flags are passed as given.
            binding.rvSections.adapter = SectionsAdapter(this, firstAttempt.sectionsList!!, false, true, this)

        } else {
            binding.layoutSections.setVisibility(View.GONE)
        }

        // Rank 0 means no rank, so the rank row is hidden and the text set to a dash.
        if (firstAttempt.rank != 0) {
            binding.layoutFirstRank.setVisibility(View.VISIBLE)
            binding.tvFirstRank.setText(firstAttempt.rank.toString())
        } else {
            binding.layoutFirstRank.setVisibility(View.GONE)
            binding.tvFirstRank.setText("-")
        }
    }

    /**
     * Applies the same absent, grade, solution and rank rules as bindFirstAttempt to the
     * last-attempt views, without average or sections.
     */
    fun bindLastAttempt(lastAttempt: StudentTestStats?) {
        if (lastAttempt == null) return

        binding.layoutLastAttempt.setVisibility(View.VISIBLE)

        // work on heading
        if (lastAttempt.scoredMarks == null) {
            binding.tvLastScore.text = getString(R.string.absent)
            binding.tvLastMaxMarks.setVisibility(View.GONE)
            binding.tvLastGrade.setText("-")
        } else {
            binding.tvLastScore.text = String.format(Locale.getDefault(), "%.2f", lastAttempt.scoredMarks)
            binding.tvLastMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", lastAttempt.maxMarks)
            if (lastAttempt.studentObtainedGrade != null)
                binding.tvLastGrade.text = lastAttempt.studentObtainedGrade!!.uppercase()
        }

        if (lastAttempt.studentTimeTaken != null)
            binding.tvLastTimeTaken.text = lastAttempt.studentTimeTaken

        if (TextUtils.isEmpty(lastAttempt.solutionUrl)) {
            binding.btnLastSolution.setVisibility(View.GONE)
        } else {
            binding.btnLastSolution.setVisibility(View.VISIBLE)
        }

        // Each bind replaces the previous listener, so a click always uses the latest lastAttempt.
        binding.btnLastSolution.setOnClickListener { v -> openSolutionForLastAttempt(this, lastAttempt, v) }

        if (lastAttempt.rank != 0) {
            binding.layoutLastRank.setVisibility(View.VISIBLE)
            binding.tvLastRank.text = lastAttempt.rank.toString()
        } else {
            binding.layoutLastRank.setVisibility(View.GONE)
            binding.tvLastRank.text = "-"
        }
    }

    /**
     * binds the student's result of a subjective test once it is evaluated,
     * otherwise shows the submitted state
     */
    fun bindSubjectiveResult(firstAttempt: StudentTestStats?) {
        if (firstAttempt == null) return

        // Exactly one of the submitted and evaluated layouts is visible, chosen by isEvaluated.
        binding.layoutSubmitted.root.setVisibility(ViewUtils.toVisibility(!firstAttempt.isEvaluated))
        binding.layoutEvaluated.root.setVisibility(ViewUtils.toVisibility(firstAttempt.isEvaluated))

        if (firstAttempt.isEvaluated) {
            // work on heading
            if (firstAttempt.scoredMarks == null) {
                binding.layoutEvaluated.tvScore.text = getString(R.string.absent)
                binding.layoutEvaluated.tvMaxMarks.setVisibility(View.GONE)
                binding.layoutEvaluated.tvGrade.text = "-"
            } else {
                binding.layoutEvaluated.tvScore.text = String.format(Locale.getDefault(), "%.2f", firstAttempt.scoredMarks)
                binding.layoutEvaluated.tvMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", firstAttempt.maxMarks)
                if (firstAttempt.studentObtainedGrade != null)
                    binding.layoutEvaluated.tvGrade.text = firstAttempt.studentObtainedGrade!!.uppercase(Locale.getDefault())
            }
            // The highest score is formatted like the student's: 92 out of 100 shows as 92.00 and
            // "/100.00", with no space before the slash, unlike the student line.
            if (firstAttempt.maxScoredMarks == null) {
                binding.layoutEvaluated.tvHighestMaxMarks.setVisibility(View.GONE)
                binding.layoutEvaluated.tvHighestScore.text = "-"
            } else {
                binding.layoutEvaluated.tvHighestScore.text = String.format(Locale.getDefault(), "%.2f", firstAttempt.maxScoredMarks)
                binding.layoutEvaluated.tvHighestMaxMarks.text = String.format(Locale.getDefault(), "/%.2f", firstAttempt.maxMarks)
            }

            // As in the objective panels, rank 0 hides the rank row.
            binding.layoutEvaluated.layoutRank.setVisibility(ViewUtils.toVisibility(firstAttempt.rank != 0))
            binding.layoutEvaluated.btnViewSolution.setOnClickListener { v -> openSolutionForFirstAttempt(this, firstAttempt, v) }
            binding.layoutEvaluated.btnLeaderboard.setOnClickListener { v -> openLeaderBoard(this, v) }
        } else {
            // The emblem extra comes from buildIntent. When it is null, each text below falls back
            // to a string resource.
            val label = intent.getParcelableExtra<Label>("PARAM_EMBLEM")
            // The image loads only when the icon URL passes URLUtil.isValidUrl; otherwise the
            // layout's own image stays.
            if (label != null && URLUtil.isValidUrl(label.getIconUrl())) {
                ImageUtils.loadImage(binding.layoutSubmitted.ivEmblem, label.getIconUrl())
            }
            // Each of header, sub header and sub text falls back to a string resource on its own
            // when that label field is null.
            binding.layoutSubmitted.tvHeader.setText(if (label?.getHeader() != null) label.getHeader() else getString(R.string.answers_submitted))
            binding.layoutSubmitted.tvSubHeader.setText(if (label?.getSubHeader() != null) label.getSubHeader() else getString(R.string.your_answers_for_this_test_have_been_submitted_successfully))
            // The fallback sub text puts submissionTime, as given, into the submitted_on_date
            // format.
            binding.layoutSubmitted.tvSubText.setText(if (label?.getSubText() != null) label.getSubText()
            else  getString(R.string.submitted_on_date, firstAttempt.submissionTime))
        }
    }

    /**
     * Must run before fetchTestStats. It injects the presenter and attaches this view, so results
     * reach onTestStatsLoaded.
     */
    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // Not null here, because setSupportActionBar has just been given the binding's toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(intent.getStringExtra("PARAM_TEST_NAME"))
    }

    /**
     * Reads the optional native flag and CMS extras and wires the reattempt button. It uses only
     * the intent and the binding, not the presenter.
     */
    fun initFromIntent() {
        setupToolbar()
        testNativeFlag = intent.getIntExtra("PARAM_IS_TEST_NATIVE", -1)
        cmsAct = intent.getStringExtra("PARAM_CMS_ACT")
        cmsUrl = intent.getStringExtra("PARAM_CMS_URL")

        binding.btnReattempt.setOnClickListener { v -> openInstructionsOrCms(this, v) }

    }

    /**
     * A result from either reattempt flow started by openInstructionsOrCms (511 instructions, 512
     * web view) sets RESULT_OK and closes this screen, whatever its resultCode. Any other request
     * code sets RESULT_CANCELED and the screen stays.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println(requestCode)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 512 || requestCode == 511) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivityStoreTestStatsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // All four extras must be present. Otherwise a toast shows and the activity ends before
        // injection, which is why onDestroy checks whether presenter was initialized.
        if (!intent.hasExtra("PARAM_COURSE_ID") ||
            !intent.hasExtra("PARAM_BATCH_TEST_ID") ||
            !intent.hasExtra("PARAM_CONTENT_ID") ||
            !intent.hasExtra("PARAM_NO_OF_ATTEMPTS")) {

            showToast(R.string.error_loading_try_again)
            finish()
            return
        }

        // The -1 defaults only apply if a key holds a non-int value, since the keys were checked
        // above.
        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        contentId = intent.getIntExtra("PARAM_CONTENT_ID", -1)
        batchTestId = intent.getStringExtra("PARAM_BATCH_TEST_ID")
        // A missing extra counts as not subjective.
        isSubjective = intent.hasExtra("IS_SUBJECTIVE_TEST") && intent.getBooleanExtra("IS_SUBJECTIVE_TEST", false)

        // Hides the objective panels up front so they never flash before the stats arrive.
        if (isSubjective) {
            binding.layoutAttemptsLeft.setVisibility(View.GONE)
            binding.layoutSections.setVisibility(View.GONE)
            binding.layoutFirstAttempt.setVisibility(View.GONE)
            binding.layoutLastAttempt.setVisibility(View.GONE)
        }

        // Injection comes first so the presenter exists and is attached before the fetch below.
        injectDependencies()
        initFromIntent()

        // The ids are read from the intent again rather than from the fields set above; they hold
        // the same values.
        presenter.fetchTestStats(intent.getIntExtra("PARAM_COURSE_ID", -1), intent.getStringExtra("PARAM_BATCH_TEST_ID")!!, intent.getIntExtra("PARAM_CONTENT_ID", -1))
    }

    override fun onDestroy() {
        // Guards the case where onCreate finished early and the presenter was never injected.
        if (::presenter.isInitialized) presenter.onDetach()
        super.onDestroy()
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every solution button ends here, opening the web view with the URL passed as PARAM_CMS_URL.
     */
    fun openSolutionUrl(url: String) {
        startActivity(Intent(this, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", url))
    }

    /**
     * Handles the view-solution button of the evaluated subjective layout.
     */
    private fun openSolutionForFirstAttempt(activity: StoreTestStatsActivity, firstAttempt: StudentTestStats, view: View) {
        activity.openSolutionUrl(firstAttempt.solutionUrl!!)
    }

    /**
     * Handles the last-attempt panel's solution button, which is visible only when solutionUrl is
     * non-empty.
     */
    private fun openSolutionForLastAttempt(activity: StoreTestStatsActivity, lastAttempt: StudentTestStats, view: View) {
        activity.openSolutionUrl(lastAttempt.solutionUrl!!)
    }

    /**
     * Handles the first-attempt panel's solution button, which is visible only when solutionUrl is
     * non-empty.
     */
    private fun openSolutionForAttempt(activity: StoreTestStatsActivity, attempt: StudentTestStats, view: View) {
        activity.openSolutionUrl(attempt.solutionUrl!!)
    }

    /**
     * Sends isSubjective and the launch course and content ids, with PARAM_TYPE fixed to
     * TYPE_SUBJECTIVE.
     */
    private fun openLeaderBoard(activity: StoreTestStatsActivity, view: View) {
        activity.startActivity(Intent(activity, LeaderBoardActivity::class.java)
            .putExtra("PARAM_TYPE", "TYPE_SUBJECTIVE")
            .putExtra("IS_SUBJECTIVE_TEST", activity.isSubjective)
            .putExtra("PARAM_COURSE_ID", activity.courseId)
            .putExtra("PARAM_CONTENT_ID", activity.contentId))
    }

    /**
     * Native tests open InstructionsActivity with request code 511; others open the web view at
     * cmsUrl with 512. onActivityResult closes this screen on either code.
     */
    private fun openInstructionsOrCms(activity: StoreTestStatsActivity, view: View) {
        if (ViewUtils.isTrue(activity.testNativeFlag)) {
            activity.startActivityForResult(Intent(activity, InstructionsActivity::class.java)
                .putExtra("PARAM_TEST_ID", activity.batchTestId)
                .putExtra("PARAM_CMS_ACT", activity.cmsAct),
                511)
        } else {
            activity.startActivityForResult(Intent(activity, CMSWebviewActivity::class.java)
                .putExtra("PARAM_CMS_URL", activity.cmsUrl),
                512)
        }
    }
}
