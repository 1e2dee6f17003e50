/*
 * Inflates the coupon student-selection layout and resolves its eleven views once at construction:
 * search and filter bar, selection header, student list and submit area.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of activity_coupon_student_selection (written by hand). */
class ActivityCouponStudentSelectionBinding private constructor(val root: View) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    /**
     * Each lookup starts at root, not at its section's container, so the first matching id
     * anywhere in the layout wins.
     */
    val layoutSearchFilter: View = root.findViewById(R.id.layoutSearchFilter)!!
    val etSearch: EditText = root.findViewById(R.id.etSearch)!!
    /**
     * Typed as TextView, so the layout may declare any TextView subclass, such as a Button, under
     * this id.
     */
    val btnFilter: TextView = root.findViewById(R.id.btnFilter)!!
    val layoutSelectionHeader: View = root.findViewById(R.id.layoutSelectionHeader)!!
    val tvHeading: TextView = root.findViewById(R.id.tvHeading)!!
    val tvSelectAll: TextView = root.findViewById(R.id.tvSelectAll)!!
    val tvStudentList: TextView = root.findViewById(R.id.tvStudentList)!!
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)!!
    val layoutSubmit: View = root.findViewById(R.id.layoutSubmit)!!
    val btnSubmit: Button = root.findViewById(R.id.btnSubmit)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityCouponStudentSelectionBinding(inflater.inflate(R.layout.activity_coupon_student_selection, null, false))
    }
}
