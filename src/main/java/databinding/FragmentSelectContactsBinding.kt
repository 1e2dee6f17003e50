/*
 * Binds the contact picker: a contacts list, an empty view, a Done button, an included progress
 * layout and an included search layout with a search view and hint. inflate resolves all of them
 * once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of fragment_select_contacts (hand-written): the device contacts with a search and Done. */
class FragmentSelectContactsBinding private constructor(val root: View) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)!!
    val emptyView: View = root.findViewById(R.id.emptyView)!!
    val doneButton: View = root.findViewById(R.id.doneButton)!!
    val progressLayout = ProgressLayout(root.findViewById(R.id.progressLayout)!!)
    val searchLayout = SearchLayout(root.findViewById(R.id.searchLayout)!!)

    /**
     * Holds only the include's root, enough to show or hide the progress block.
     */
    class ProgressLayout(val root: View)

    class SearchLayout(val root: View) {
        val searchView: SearchView = root.findViewById(R.id.searchView)!!
        val searchHint: View = root.findViewById(R.id.searchHint)!!
    }

    companion object {
        /**
         * attachToParent goes straight to the inflater; with false, root is the inflated layout
         * and container only shapes its layout params.
         */
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attachToParent: Boolean) =
            FragmentSelectContactsBinding(inflater.inflate(R.layout.fragment_select_contacts, container, attachToParent))
    }
}
