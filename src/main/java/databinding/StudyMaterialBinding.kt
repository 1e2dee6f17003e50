/*
 * Binds study_material, whose root is a SwipeRefreshLayout. Beneath it sit a nested scroll view,
 * the study material list, the header, section and search includes, and the empty and
 * external-link views, all resolved once in the private constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R

/** View binding of study_material (hand-written): the study material list. */
class StudyMaterialBinding private constructor(val root: SwipeRefreshLayout) {
    /**
     * SectionBinding and SearchBinding run their own lookups from each include's root during this
     * constructor, so their views are resolved here too.
     */
    val layoutSection = SectionBinding(root.findViewById(R.id.layoutSection)!!)
    val llCommonSearchView = SearchBinding(root.findViewById(R.id.llCommonSearchView)!!)
    val layoutHeader = HeaderBinding(root.findViewById(R.id.layoutHeader)!!)
    val layoutAddMaterial: View = root.findViewById(R.id.layoutAddMaterial)!!
    val layoutEmpty: View = root.findViewById(R.id.layoutEmpty)!!
    val layoutExternalLink: View = root.findViewById(R.id.layoutExternalLink)!!
    val ivMoreOptions: View = root.findViewById(R.id.ivMoreOptions)!!
    val tvNoData: TextView = root.findViewById(R.id.tvNoData)!!
    val tvExternalLinkUrl: TextView = root.findViewById(R.id.tvExternalLinkUrl)!!
    val tvExternalLinkName: TextView = root.findViewById(R.id.tvExternalLinkName)!!
    val tvExternalLinkCreatedBy: TextView = root.findViewById(R.id.tvExternalLinkCreatedBy)!!
    val rvStudyMaterial: RecyclerView = root.findViewById(R.id.rv_study_material)!!
    val nestedScrollView: NestedScrollView = root.findViewById(R.id.nestedScrollView)!!
    /**
     * The same object as root, exposed under a second name.
     */
    val swipeRefreshLayout: SwipeRefreshLayout = root

    companion object {
        fun inflate(inflater: LayoutInflater) =
            StudyMaterialBinding(inflater.inflate(R.layout.study_material, null, false) as SwipeRefreshLayout)
    }
}
