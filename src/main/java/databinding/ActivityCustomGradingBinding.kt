/*
 * Binds the custom grading screen: a toolbar, a save button and six rows that reuse one row
 * layout. Each row gets its own LayoutGrade holder, built from that include's root. The repeated
 * ids (tvGrade, etMin and the rest) therefore resolve to the row they sit in, not to the first
 * match in the whole tree. All lookups run once, at construction, started by inflate.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of layout/activity_custom_grading (hand-written): six included grade rows, A to F. */
class ActivityCustomGradingBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val btnSave: View = root.findViewById(R.id.btnSave)!!
    val layoutGradeA = LayoutGrade(root.findViewById(R.id.layoutGradeA)!!)
    val layoutGradeB = LayoutGrade(root.findViewById(R.id.layoutGradeB)!!)
    val layoutGradeC = LayoutGrade(root.findViewById(R.id.layoutGradeC)!!)
    val layoutGradeD = LayoutGrade(root.findViewById(R.id.layoutGradeD)!!)
    val layoutGradeE = LayoutGrade(root.findViewById(R.id.layoutGradeE)!!)
    val layoutGradeF = LayoutGrade(root.findViewById(R.id.layoutGradeF)!!)

    /** One included layout_grade row. */
    class LayoutGrade(val root: View) {
        // Searched from this row's root, never from the activity root. findViewById returns the
        // first depth-first match, so a search from the activity root would return whichever row
        // comes first in the tree.
        val tvGrade: TextView = root.findViewById(R.id.tvGrade)!!
        val tvMax: TextView = root.findViewById(R.id.tvMax)!!
        val tvSign: TextView = root.findViewById(R.id.tvSign)!!
        val etMin: EditText = root.findViewById(R.id.etMin)!!
        val etMax: EditText = root.findViewById(R.id.etMax)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityCustomGradingBinding(inflater.inflate(R.layout.activity_custom_grading, null, false))
    }
}
