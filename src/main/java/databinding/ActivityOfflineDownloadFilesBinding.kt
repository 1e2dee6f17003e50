/*
 * Looks up a course's downloaded files screen: the item count, a sort control, a search include, a
 * snackbar anchor, the swipe to refresh list and an empty block. The search include is found by
 * search_container and wrapped in SearchLayout, whose root field takes the name of that id rather
 * than root. All lookups run in the constructor, which only inflate reaches.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R

/** View binding of activity_offline_download_files (hand-written): a course's downloaded files. */
class ActivityOfflineDownloadFilesBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val itemCountText: TextView = root.findViewById(R.id.item_count_text)!!
    val sortButton: TextView = root.findViewById(R.id.sort_button)!!
    val searchLayout = SearchLayout(root.findViewById(R.id.search_container)!!)
    val snackbarAnchor: View = root.findViewById(R.id.snackbar_anchor)!!
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)!!
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)!!
    val emptyLayout = EmptyLayout(root.findViewById(R.id.empty_layout)!!)

    class SearchLayout(val searchContainer: View) {
        // Searched from searchContainer, so search_edit_text and clear_button resolve only inside
        // the search include. clearButton is typed TextView, so the XML can use a TextView or a
        // Button there.
        val searchEditText: EditText = searchContainer.findViewById(R.id.search_edit_text)!!
        val clearButton: TextView = searchContainer.findViewById(R.id.clear_button)!!
    }

    class EmptyLayout(val root: View)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityOfflineDownloadFilesBinding(inflater.inflate(R.layout.activity_offline_download_files, null, false))
    }
}
