/*
 * Binds the resources page of a batch: a swipe-to-refresh root holding a scroll view, a list, an
 * empty-state block and four included parts, namely a section bar with sort and filter, a header
 * with add, a search bar and a help-video button. The root is typed as SwipeRefreshLayout, so the
 * constructor only takes that class, and each include gets a holder whose lookups stay inside its
 * subtree.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R

/** View binding of fragment_resources (hand-written): a batch's folders and videos. */
class FragmentResourcesBinding private constructor(val root: SwipeRefreshLayout) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)!!
    /**
     * The root itself is the refresh layout; this property lets callers reach it as swipeRefresh
     * too.
     */
    val swipeRefresh: SwipeRefreshLayout = root
    val scrollView: NestedScrollView = root.findViewById(R.id.scrollView)!!
    val tvEmptyMsg: TextView = root.findViewById(R.id.tvEmptyMsg)!!
    val tvEmptySubMsg: View = root.findViewById(R.id.tvEmptySubMsg)!!
    val llNoResources: View = root.findViewById(R.id.llNoResources)!!
    val layoutSection = LayoutSection(root.findViewById(R.id.layoutSection)!!)
    val layoutHeader = LayoutHeader(root.findViewById(R.id.layoutHeader)!!)
    val llCommonSearchView = LlCommonSearchView(root.findViewById(R.id.llCommonSearchView)!!)
    val llHelpVideos = LlHelpVideos(root.findViewById(R.id.llHelpVideos)!!)

    class LayoutSection(val root: View) {
        val sortLabel: TextView = root.findViewById(R.id.sortLabel)!!
        val totalText: TextView = root.findViewById(R.id.totalText)!!
        val banner: View = root.findViewById(R.id.banner)!!
        val llFilter: View = root.findViewById(R.id.llFilter)!!
        val sortButton: View = root.findViewById(R.id.sortButton)!!
        val filterDot: View = root.findViewById(R.id.filterDot)!!
    }

    class LayoutHeader(val root: View) {
        val llItemAnnouncementsHeader: View = root.findViewById(R.id.llItemAnnouncementsHeader)!!
        val addButton: View = root.findViewById(R.id.addButton)!!
        val visibleText: TextView = root.findViewById(R.id.visibleText)!!
    }

    class LlCommonSearchView(val root: View) {
        val layoutSearchContainer: View = root.findViewById(R.id.layoutSearchContainer)!!
        val tvSearch: View = root.findViewById(R.id.tvSearch)!!
        val searchIcon: View = root.findViewById(R.id.searchIcon)!!
        val searchView: SearchView = root.findViewById(R.id.searchView)!!
    }

    class LlHelpVideos(val root: View) {
        val llHelpVideoContainer: View = root.findViewById(R.id.llHelpVideoContainer)!!
        val helpVideoButton: TextView = root.findViewById(R.id.helpVideoButton)!!
    }

    companion object {
        /**
         * The layout is always inflated detached and then added by hand when attachToParent is
         * true, so root stays the inflated page rather than parent; parent still supplies layout
         * params, and with a null parent nothing is added.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentResourcesBinding(inflater.inflate(R.layout.fragment_resources, parent, false)
                .also { if (attachToParent) parent?.addView(it) } as SwipeRefreshLayout)
    }
}
