/*
 * Lists the student's batches from the server as tappable name-and-tutor blocks inside a scroll
 * view, and each block opens its batch through the app's deep-link navigator. Created with a batch
 * code and a pending screen, the fragment opens that screen once in onCreate, before any view
 * exists. Every load rebuilds the list from scratch, and refreshBatches lets the host start one.
 */
package co.valmera.app.ui.student.home.batcheslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.EmptyViewFragment
import data.DataManager
import helpers.DeeplinkNavigator
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import viewmodels.fetch
import javax.inject.Inject

/**
 * The student's batches page: each batch (name, tutor) opens its details. Handed a batch code and a pending screen
 * (a notification's target), it opens that batch's screen once.
 */
class BatchesFragment : EmptyViewFragment() {

    interface BatchesListener

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()
    private var batches: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injected first, because openBatch below reads dataManager.
        getFragmentComponent().inject(this)
        val batchCode = arguments?.getString(PARAM_BATCH_CODE)
        val pendingScreen = arguments?.getString(PARAM_PENDING_SCREEN)
        // savedInstanceState is null only on first creation, so a recreated fragment with the same
        // arguments does not open the batch again. The jump needs both a non-empty code and a
        // non-null screen.
        if (savedInstanceState == null && !batchCode.isNullOrEmpty() && pendingScreen != null) openBatch(batchCode, pendingScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 16 dp in pixels: at density 2.0 this is 32.
        val padding = (resources.displayMetrics.density * 16).toInt()
        batches = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        return ScrollView(context).apply { addView(batches) }
    }

    /** Lists the student's batches (`[{batchCode, name, tutorName}]`). */
    override fun load() {
        disposables.fetch(dataManager.fetchStudentBatches(), schedulerProvider) { list ->
            setDataLoaded(true)
            // Old rows are removed first, so a refresh replaces the list instead of appending to
            // it.
            batches?.removeAllViews()
            // An empty array shows a single empty-page message, and the loop below then adds
            // nothing.
            if (list.size() == 0) batches?.addView(TextView(context).apply { setText(R.string.home_empty_page) })
            list.map { it.asJsonObject }.forEach { batch ->
                batches?.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, 0, 0, (resources.displayMetrics.density * 16).toInt())
                    addView(TextView(context).apply { text = batch.get("name").asString; textSize = 18f })
                    addView(TextView(context).apply { text = getString(R.string.home_batch_tutor, batch.get("tutorName").asString) })
                    // A tap passes no pending screen.
                    setOnClickListener { openBatch(batch.get("batchCode").asString, null) }
                })
            }
        }
    }

    /** Opens the batch's details (on [screen], when one is named), as the app's links do. */
    private fun openBatch(batchCode: String, screen: String?) {
        DeeplinkNavigator.navigate(requireContext(), DeeplinkModel().apply {
            this.screen = "SCREEN_BATCH_DETAILS"
            paramOne = batchCode
            paramTwo = screen
        }, dataManager.getCurrentUserType())
    }

    fun refreshBatches() = loadData()

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        private const val PARAM_PENDING_SCREEN = "PARAM_PENDING_SCREEN"

        /**
         * Either argument may be null; onCreate then skips the pending-screen jump.
         */
        fun newInstance(batchCode: String?, pendingScreen: String?): BatchesFragment =
            BatchesFragment().apply { arguments = Bundle().apply {
                putString(PARAM_BATCH_CODE, batchCode)
                putString(PARAM_PENDING_SCREEN, pendingScreen)
            } }
    }
}
