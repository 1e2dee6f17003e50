/*
 * An adapter that keeps every item in items and shows the list filtered. apply rebuilds filtered
 * from items, using the current title query and sort type, then redraws and reports the new count.
 * Per-id statuses override an item's own download status. An id present in downloadedPaths takes
 * precedence and shows the licence-sync message. The filter only carries the typed text across;
 * the filtering itself runs in apply on the main thread.
 */
package downloads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.utils.AppConstants
import java.io.File
import v4.Content

/**
 * The downloaded files of a course, filtered by title and sorted (1 title A–Z, 2 title Z–A, 3 videos first; 0 as
 * stored). A tap opens a document or plays a video (a video whose file is gone is reported); the action button hands
 * the item on by its download status. Videos whose DRM licence needs syncing are marked.
 */
class DownloadFilesAdapter(
    private var items: ArrayList<Content>,
    private var filtered: ArrayList<Content>,
    private val listener: Listener
) : RecyclerView.Adapter<DownloadFilesAdapter.Holder>(), Filterable {

    interface Listener {
        fun onItemCountChanged(size: Int)
        fun onWatchVideo(content: Content)
        fun onOpenFile(content: Content)
        fun onPlayContent(content: Content)
        fun onMissingVideo(content: Content)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_content_title)
        val status: TextView = view.findViewById(R.id.tv_content_status)
        val action: TextView = view.findViewById(R.id.btn_content_action)
    }

    /**
     * Set only by the filter's publishResults, and kept across setItems and setSortType.
     */
    private var query: String = ""
    private var sortType = 0
    /**
     * Keyed by content id; only the presence of a key matters to the row.
     */
    private var downloadedPaths = HashMap<String, String>()
    /**
     * Cleared whenever setItems runs, so statuses from an older list never carry over to a new
     * one.
     */
    private val statuses = HashMap<String, Int>()

    /**
     * The values come out in HashMap order, so with sort type 0 the rows have no defined order.
     */
    fun setItems(items: HashMap<String, Content>) {
        this.items = ArrayList(items.values)
        statuses.clear()
        apply()
    }

    /**
     * Redraws every row, not only the row whose status changed.
     */
    fun updateStatus(id: String, status: Int) {
        statuses[id] = status
        notifyDataSetChanged()
    }

    fun setDownloadedPaths(paths: HashMap<String, String>) {
        // The adapter keeps a copy, so later changes to the caller's map have no effect until they
        // are passed in again.
        downloadedPaths = HashMap(paths)
        notifyDataSetChanged()
    }

    fun setSortType(type: Int) {
        sortType = type
        apply()
    }

    private fun apply() {
        // Matching is a case-insensitive substring test. A null title counts as empty, so it
        // matches only an empty query.
        val list = items.filter { query.isEmpty() || it.title.orEmpty().contains(query, true) }
        filtered = ArrayList(when (sortType) {
            1 -> list.sortedBy { it.title.orEmpty().lowercase() }
            2 -> list.sortedByDescending { it.title.orEmpty().lowercase() }
            // false sorts before true, so non-documents come first and documents last. The sort is
            // stable; for example, [docA, vid1, docB, vid2] becomes [vid1, vid2, docA, docB].
            3 -> list.sortedBy { it.type == AppConstants.ContentType.DOCUMENT.value.toString() }
            else -> list
        })
        notifyDataSetChanged()
        // The count is taken after filtering, so a query that matches nothing reports 0.
        listener.onItemCountChanged(filtered.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_offline_content, parent, false))

    override fun getItemCount() = filtered.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = filtered[position]
        val context = holder.itemView.context
        holder.title.text = item.title
        // The licence-sync message comes first. Otherwise an override from statuses is used, then
        // the item's own status. For example, an item stored with status 1 but overridden to 3
        // shows as downloaded.
        holder.status.text = context.getString(
            if (downloadedPaths.containsKey(item.id)) R.string.offline_licence_sync_needed
            else if ((statuses[item.id] ?: item.downloadStatus) == 3) R.string.offline_status_downloaded
            else R.string.offline_status_not_ready
        )
        holder.itemView.setOnClickListener {
            when {
                item.type == AppConstants.ContentType.DOCUMENT.value.toString() -> listener.onOpenFile(item)
                // The file's existence is checked at tap time, so a video deleted after binding is
                // reported as missing.
                File(item.filePath).exists() -> listener.onWatchVideo(item)
                else -> listener.onMissingVideo(item)
            }
        }
        // Every item's action button calls onPlayContent.
        holder.action.setOnClickListener { listener.onPlayContent(item) }
    }

    override fun getFilter() = object : Filter() {
        // This runs on a worker thread and passes the text through unchanged. A null text becomes
        // empty, which shows every item.
        override fun performFiltering(text: CharSequence?) = FilterResults().apply { values = text?.toString().orEmpty() }

        override fun publishResults(text: CharSequence?, results: FilterResults?) {
            query = results?.values as? String ?: ""
            apply()
        }
    }
}
