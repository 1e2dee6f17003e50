/*
 * Looks up the homework student picker: the toolbar, Done, the student list, the select all
 * controls with a count, the empty and content containers, and a search include. The search
 * include is found by its id, searchContainer, and wrapped in LayoutSearch. All lookups run once,
 * at construction, through inflate.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of activity_select_homework_student (written by hand). */
class ActivitySelectHomeworkStudentBinding private constructor(val root: View) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val btnDone: Button = root.findViewById(R.id.btnDone)!!
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)!!
    val tvSelectAll: TextView = root.findViewById(R.id.tvSelectAll)!!
    val tvStudentsCount: TextView = root.findViewById(R.id.tvStudentsCount)!!
    val selectAllLayout: View = root.findViewById(R.id.selectAllLayout)!!
    val emptyView: View = root.findViewById(R.id.emptyView)!!
    val contentLayout: View = root.findViewById(R.id.contentLayout)!!
    val searchLayout = LayoutSearch(root.findViewById<View>(R.id.searchContainer)!!)

    /** The included layout_select_student_search; its root is [searchContainer]. */
    class LayoutSearch(val root: View) {
        // The same object as root. The view found by R.id.searchContainer is the include's root
        // itself, so no second lookup is needed.
        val searchContainer: View = root
        val searchLabel: View = root.findViewById(R.id.searchLabel)!!
        // Typed as androidx.appcompat.widget.SearchView, so the layout must use that class at
        // searchView. An android.widget.SearchView there would fail the cast during construction.
        val searchView: SearchView = root.findViewById(R.id.searchView)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySelectHomeworkStudentBinding(inflater.inflate(R.layout.activity_select_homework_student, null, false))
    }
}
