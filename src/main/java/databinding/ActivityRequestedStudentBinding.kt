/*
 * Looks up the join requests screen's toolbar, its accept all and join requests labels, and a
 * search include. The include is wrapped in LayoutSearch, which finds a SearchView and a plain
 * tvSearch view inside that block only. The SearchView is the appcompat class, so the layout must
 * use that class there, and all lookups run once when inflate builds the object.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of activity_requested_student (hand-written): a batch's join requests. */
class ActivityRequestedStudentBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val tvAcceptAll: TextView = root.findViewById(R.id.tvAcceptAll)!!
    val tvJoinRequests: TextView = root.findViewById(R.id.tvJoinRequests)!!
    val layoutSearch = LayoutSearch(root.findViewById(R.id.layoutSearch)!!)

    class LayoutSearch(val root: View) {
        val searchView: SearchView = root.findViewById(R.id.searchView)!!
        val tvSearch: View = root.findViewById(R.id.tvSearch)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityRequestedStudentBinding(inflater.inflate(R.layout.activity_requested_student, null, false))
    }
}
