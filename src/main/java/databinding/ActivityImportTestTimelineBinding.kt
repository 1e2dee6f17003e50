/*
 * Looks up the import test timeline screen: the test's row (an included layout_test_item), the
 * start and end times with the end label, the attempts count, the settings containers and Done.
 * The lookups run once, in the constructor, which is reached only through inflate. Any missing id
 * throws there, before the screen can use the object.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of layout/activity_import_test_timeline (hand-written): the test's row, its times and attempts. */
class ActivityImportTestTimelineBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val tvAttempts: TextView = root.findViewById(R.id.tvAttempts)!!
    val tvStartTime: TextView = root.findViewById(R.id.tvStartTime)!!
    val tvEndTime: TextView = root.findViewById(R.id.tvEndTime)!!
    val tvEndTimeLabel: View = root.findViewById(R.id.tvEndTimeLabel)!!
    val layoutTestSettings: View = root.findViewById(R.id.layoutTestSettings)!!
    val layoutTime: View = root.findViewById(R.id.layoutTime)!!
    val layoutAttempts: View = root.findViewById(R.id.layoutAttempts)!!
    val btnDone: View = root.findViewById(R.id.btnDone)!!
    /**
     * Wrapped in LayoutTestItem, so tvName, tvStatus and the rest are searched inside this one
     * row. A search from the activity root would stop at the first view with that id anywhere in
     * the tree.
     */
    val layoutTestItem = LayoutTestItem(root.findViewById(R.id.layoutTestItem)!!)

    /** The included layout_test_item. */
    class LayoutTestItem(val root: View) {
        val tvName: TextView = root.findViewById(R.id.tvName)!!
        // tvDetails, tvStatus, ivOptions and cbSelect are typed only View, so callers get just the
        // View API unless they cast. tvName and ivIcon are typed for text and images.
        val tvDetails: View = root.findViewById(R.id.tvDetails)!!
        val tvStatus: View = root.findViewById(R.id.tvStatus)!!
        val ivOptions: View = root.findViewById(R.id.ivOptions)!!
        val cbSelect: View = root.findViewById(R.id.cbSelect)!!
        val ivIcon: ImageView = root.findViewById(R.id.ivIcon)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityImportTestTimelineBinding(inflater.inflate(R.layout.activity_import_test_timeline, null, false))
    }
}
