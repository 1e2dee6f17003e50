/*
 * Looks up the downloaded courses screen: the toolbar, a header include, a search hint, a swipe to
 * refresh wrapping the content and course list, and separate empty and error includes. Each
 * include gets its own small holder built from its root, so the buttons in the error block are
 * searched only there. All lookups run once, when inflate builds the object.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R

/** View binding of activity_offline_download (hand-written): the downloaded courses. */
class ActivityOfflineDownloadBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val header = Header(root.findViewById(R.id.header)!!)
    val searchHint: TextView = root.findViewById(R.id.search_hint)!!
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)!!
    val rlContent: RelativeLayout = root.findViewById(R.id.rl_content)!!
    val rvCourses: RecyclerView = root.findViewById(R.id.rv_courses)!!
    val emptyState: TextView = root.findViewById(R.id.empty_state)!!
    val emptyLayout = EmptyLayout(root.findViewById(R.id.empty_layout)!!)
    val errorLayout = ErrorLayout(root.findViewById(R.id.error_layout)!!)

    class Header(val root: View) {
        val headerTitle: TextView = root.findViewById(R.id.header_title)!!
    }

    /**
     * EmptyLayout keeps only the include root, which is enough to show or hide the block. Nothing
     * inside it is bound.
     */
    class EmptyLayout(val root: View)

    class ErrorLayout(val root: View) {
        /**
         * Typed Button, so the error include must use Button or a subclass at btn_retry and
         * btn_close. Any other class makes construction throw ClassCastException.
         */
        val btnRetry: Button = root.findViewById(R.id.btn_retry)!!
        val btnClose: Button = root.findViewById(R.id.btn_close)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityOfflineDownloadBinding(inflater.inflate(R.layout.activity_offline_download, null, false))
    }
}
