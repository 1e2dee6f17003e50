/*
 * Lists a resources page as one flat sequence. Positions below the folder count are folders; the
 * remaining positions index into the videos, shifted by that count. Both lists are held by
 * reference and grow as pages arrive through addFolders and addVideos, and every such change
 * redraws the whole list. Each bind asks the listener whether the user is a tutor, sets which row
 * buttons show, and wires clicks to report the bound folder or video back.
 */
package resourcelist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.utils.AppConstants
import extensions.toVisibility
import rebus.permissionutils.PermissionEnum

/**
 * The folders, then the videos, of a resources page. A folder row opens, edits or deletes the
 * folder; a video row plays, shares, and for tutors deletes and hides or shows the video; renaming
 * is offered to those who may manage the resources ([canManage]). Batch videos only have a
 * visibility (not free ones).
 */
class ResourceListAdapter(
    private val folders: ArrayList<FolderModel>,
    private val videos: ArrayList<ResourceItem>,
    private val listener: ResourceListener,
    private val isFreeResource: Boolean,
    private val canManage: Boolean
) : RecyclerView.Adapter<ResourceListAdapter.ViewHolder>() {

    /**
     * Binding calls only isTutor and the click callbacks of this interface.
     */
    interface ResourceListener {
        fun loadResources()
        fun onRetry()
        fun checkPermissions(vararg permissions: String): Array<PermissionEnum>
        fun getSearchText(): String?
        fun getOrganizationDetails(): OrganizationDetails?
        fun isTutor(): Boolean
        fun isFilterVisible(): Boolean
        fun onResourceClick(resourceItem: ResourceItem)
        fun onResourceDelete(resourceItem: ResourceItem)
        fun onToggleVisibility(resourceItem: ResourceItem)
        fun onShareVideo(resourceItem: ResourceItem)
        fun onRenameResource(resourceItem: ResourceItem, position: Int)
        fun onFolderOpen(folderModel: FolderModel)
        fun onFolderEdit(folderModel: FolderModel)
        fun onFolderDelete(folderModel: FolderModel)
        fun formatDuration(duration: String): String?
        fun hasEditPermission(): Boolean
    }

    /**
     * Every row, folder or video, uses this one layout. A missing id fails when the holder is
     * created, through the !! checks.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)!!
        val tvSubtitle: TextView = view.findViewById(R.id.tvSubtitle)!!
        val btnRename: TextView = view.findViewById(R.id.btnRename)!!
        val btnVisibility: TextView = view.findViewById(R.id.btnVisibility)!!
        val btnShare: View = view.findViewById(R.id.btnShare)!!
        val btnDelete: View = view.findViewById(R.id.btnDelete)!!
    }

    // A full change, so the list grows even with a fixed size inside its scroll view (folders come before videos).
    fun addFolders(list: ArrayList<FolderModel>) {
        folders.addAll(list)
        notifyDataSetChanged()
    }

    fun addVideos(list: ArrayList<ResourceItem>) {
        videos.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Empties both held lists in place, so the caller's lists are emptied as well.
     */
    fun clearItems() {
        folders.clear()
        videos.clear()
        notifyDataSetChanged()
    }

    /** The row at [position] (a video) shows its new name. */
    fun renameItem(name: String?, position: Int) {
        // Maps the adapter position back to a video index, e.g. with 3 folders position 5 is
        // videos[2]. A position on a folder gives a negative index, which getOrNull turns into
        // null, so no title changes, though the row is still redrawn.
        videos.getOrNull(position - folders.size)?.title = name
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = folders.size + videos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_resource, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tutor = listener.isTutor()
        // Folder rows return early after hiding the visibility and share buttons. Those buttons
        // belong to videos only, so a holder recycled from a video row must not keep showing them.
        if (position < folders.size) {
            val folder = folders[position]
            holder.tvTitle.text = folder.name
            // Tag names joined with ", ", with a null name shown as empty. A null tag list leaves
            // the subtitle null.
            holder.tvSubtitle.text = folder.tags?.joinToString { it.name ?: "" }
            holder.itemView.setOnClickListener { listener.onFolderOpen(folder) }
            // Editing a folder and renaming a video both need a tutor who may manage; deleting
            // needs only the tutor role.
            holder.btnRename.visibility = (tutor && canManage).toVisibility()
            holder.btnRename.setOnClickListener { listener.onFolderEdit(folder) }
            holder.btnDelete.visibility = tutor.toVisibility()
            holder.btnDelete.setOnClickListener { listener.onFolderDelete(folder) }
            holder.btnVisibility.visibility = View.GONE
            holder.btnShare.visibility = View.GONE
            return
        }
        val video = videos[position - folders.size]
        // Hidden only when isHidden equals TriState.YES's value; every other value counts as
        // shown.
        val hidden = video.isHidden == AppConstants.TriState.YES.value
        holder.tvTitle.text = video.title
        holder.tvSubtitle.setText(if (hidden) R.string.resources_hidden_from_students else R.string.resources_video)
        holder.itemView.setOnClickListener { listener.onResourceClick(video) }
        holder.btnRename.visibility = (tutor && canManage).toVisibility()
        // The position is read at tap time so that renameItem can later find the row even if rows
        // have moved since binding.
        holder.btnRename.setOnClickListener { listener.onRenameResource(video, holder.bindingAdapterPosition) }
        holder.btnDelete.visibility = tutor.toVisibility()
        holder.btnDelete.setOnClickListener { listener.onResourceDelete(video) }
        // Free resources never show the visibility toggle. Its label offers the opposite of the
        // video's current state.
        holder.btnVisibility.visibility = (tutor && !isFreeResource).toVisibility()
        holder.btnVisibility.setText(if (hidden) R.string.make_active else R.string.make_inactive)
        holder.btnVisibility.setOnClickListener { listener.onToggleVisibility(video) }
        holder.btnShare.visibility = View.VISIBLE
        holder.btnShare.setOnClickListener { listener.onShareVideo(video) }
    }
}
