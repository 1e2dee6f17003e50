/*
 * Looks up the multiple selection screen: the items list, the selected items label, Done, the hint
 * shown when nothing is selected, the search row and one more plain view. Unlike most bindings
 * here, its ids are snake_case (rv_items, btn_done) while its fields are camelCase, so a search by
 * field name will not find the XML id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of activity_multiple_selection (hand-written): searchable list of items to tick. */
class ActivityMultipleSelectionBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val rvItems: RecyclerView = root.findViewById(R.id.rv_items)!!
    val tvSelectedItems: TextView = root.findViewById(R.id.tv_selected_items)!!
    val btnDone: TextView = root.findViewById(R.id.btn_done)!!
    val tvNoItemsSelected: View = root.findViewById(R.id.tv_no_items_selected)!!
    val llSearch: View = root.findViewById(R.id.ll_search)!!
    val viewHiddenForAnnouncement: View = root.findViewById(R.id.view_hidden_for_announcement)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMultipleSelectionBinding(inflater.inflate(R.layout.activity_multiple_selection, null, false))
    }
}
