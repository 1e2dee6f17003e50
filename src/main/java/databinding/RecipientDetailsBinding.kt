/*
 * Resolves the recipient_details screen: toolbar, done and select-all labels, the list, a count
 * label and an included search bar. inflate supplies a parentless tree to the private constructor,
 * and each field is looked up once there.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of recipient_details (written by hand). */
class RecipientDetailsBinding private constructor(val root: View) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val buttonDone: TextView = root.findViewById(R.id.buttonDone)!!
    val labelSelectAll: TextView = root.findViewById(R.id.labelSelectAll)!!
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)!!
    val textViewCount: TextView = root.findViewById(R.id.textViewCount)!!
    /**
     * The search bar binding looks up searchView and layout_search starting from this include's
     * view, so those ids are found only inside it.
     */
    val searchBar = SearchBar(root.findViewById<View>(R.id.searchBar)!!)

    /** The included recipient_search_bar. */
    class SearchBar(val root: View) {
        val searchView: SearchView = root.findViewById(R.id.searchView)!!
        val layoutSearch: View = root.findViewById(R.id.layout_search)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            RecipientDetailsBinding(inflater.inflate(R.layout.recipient_details, null, false))
    }
}
