/*
 * Binds the stats screen of a store test, giving typed access to the first- and last-attempt
 * scores, grades, times and ranks, the sections list and the reattempt and solution controls. Two
 * included layouts, one for answers submitted but not yet evaluated and one for the evaluated
 * result, get their own small holder classes, each built from the view its include resolves to.
 * All lookups run once, in declaration order, when inflate calls the private constructor, and each
 * nested holder searches only inside its own include.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of layout/activity_store_test_stats (hand-written): both attempts, and the subjective result's two states. */
class ActivityStoreTestStatsBinding private constructor(val root: View) {
    /**
     * Each `!!` turns a missing id into a NullPointerException during construction, so the layout
     * must contain every one of these ids, since nothing here is optional.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val btnReattempt: Button = root.findViewById(R.id.btnReattempt)!!
    val btnFirstSolution: View = root.findViewById(R.id.btnFirstSolution)!!
    val btnLastSolution: View = root.findViewById(R.id.btnLastSolution)!!
    val layoutAttemptsLeft: View = root.findViewById(R.id.layoutAttemptsLeft)!!
    val layoutFirstAttempt: View = root.findViewById(R.id.layoutFirstAttempt)!!
    val layoutLastAttempt: View = root.findViewById(R.id.layoutLastAttempt)!!
    val layoutSections: View = root.findViewById(R.id.layoutSections)!!
    val layoutFirstRank: View = root.findViewById(R.id.layoutFirstRank)!!
    val layoutLastRank: View = root.findViewById(R.id.layoutLastRank)!!
    val rvSections: RecyclerView = root.findViewById(R.id.rvSections)!!
    val tvTestName: TextView = root.findViewById(R.id.tvTestName)!!
    val tvResultLabel: TextView = root.findViewById(R.id.tvResultLabel)!!
    val tvAttemptsLeft: TextView = root.findViewById(R.id.tvAttemptsLeft)!!
    val tvRankTitle: TextView = root.findViewById(R.id.tvRankTitle)!!
    val tvRankChange: TextView = root.findViewById(R.id.tvRankChange)!!
    val tvFirstScore: TextView = root.findViewById(R.id.tvFirstScore)!!
    val tvFirstMaxMarks: TextView = root.findViewById(R.id.tvFirstMaxMarks)!!
    val tvFirstGrade: TextView = root.findViewById(R.id.tvFirstGrade)!!
    val tvAvgScore: TextView = root.findViewById(R.id.tvAvgScore)!!
    val tvAvgMaxMarks: TextView = root.findViewById(R.id.tvAvgMaxMarks)!!
    val tvFirstTimeTaken: TextView = root.findViewById(R.id.tvFirstTimeTaken)!!
    val tvAvgTimeTaken: TextView = root.findViewById(R.id.tvAvgTimeTaken)!!
    val tvFirstRank: TextView = root.findViewById(R.id.tvFirstRank)!!
    val tvLastScore: TextView = root.findViewById(R.id.tvLastScore)!!
    val tvLastMaxMarks: TextView = root.findViewById(R.id.tvLastMaxMarks)!!
    val tvLastGrade: TextView = root.findViewById(R.id.tvLastGrade)!!
    val tvLastTimeTaken: TextView = root.findViewById(R.id.tvLastTimeTaken)!!
    val tvLastRank: TextView = root.findViewById(R.id.tvLastRank)!!
    /**
     * findViewById on root finds the include by the id it carries in this layout; the holder then
     * searches only that subtree, so ids such as tvHeader resolve to the included views.
     */
    val layoutSubmitted = LayoutSubmitted(root.findViewById(R.id.layoutSubmitted)!!)
    /**
     * Both holders are built eagerly, so the evaluated layout must exist in the tree even while
     * the submitted state is the one in use.
     */
    val layoutEvaluated = LayoutEvaluated(root.findViewById(R.id.layoutEvaluated)!!)

    /** The included layout_subjective_submitted: the answers are in, not yet evaluated. */
    class LayoutSubmitted(val root: View) {
        val ivEmblem: ImageView = root.findViewById(R.id.ivEmblem)!!
        val tvHeader: TextView = root.findViewById(R.id.tvHeader)!!
        val tvSubHeader: TextView = root.findViewById(R.id.tvSubHeader)!!
        val tvSubText: TextView = root.findViewById(R.id.tvSubText)!!
    }

    /** The included layout_subjective_evaluated: the evaluated result. */
    class LayoutEvaluated(val root: View) {
        val tvScore: TextView = root.findViewById(R.id.tvScore)!!
        val tvMaxMarks: TextView = root.findViewById(R.id.tvMaxMarks)!!
        val tvGrade: TextView = root.findViewById(R.id.tvGrade)!!
        val tvHighestScore: TextView = root.findViewById(R.id.tvHighestScore)!!
        val tvHighestMaxMarks: TextView = root.findViewById(R.id.tvHighestMaxMarks)!!
        /**
         * layoutRank and the two buttons are plain Views, so without a cast only their visibility
         * and clicks are reachable.
         */
        val layoutRank: View = root.findViewById(R.id.layoutRank)!!
        val btnViewSolution: View = root.findViewById(R.id.btnViewSolution)!!
        val btnLeaderboard: View = root.findViewById(R.id.btnLeaderboard)!!
    }

    companion object {
        /**
         * The parent is null, so the inflated tree stays unattached until the caller puts root on
         * screen.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityStoreTestStatsBinding(inflater.inflate(R.layout.activity_store_test_stats, null, false))
    }
}
