/*
 * One RecyclerView is backed by two lists: positions 0 until folders.size map to folders, and the
 * rest map to attachments at position minus folders.size. Pages are appended by setFolders and
 * setAttachments and removed only by clearItems. The three flags are read at bind time without a
 * notify, so a change shows only on rows bound afterwards. Row taps and popup menu choices go to
 * the AdapterListener, which also supplies view counts and the guest check.
 */
package k7

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.FolderModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.utils.CommonUtils

/**
 * The rows of a study material folder: its sub-folders first, then its attachments. Editors get
 * edit/delete (folders) and rename/delete (attachments) on each row.
 */
class StudyMaterialAdapter(
    private val folders: ArrayList<FolderModel>,
    private val attachments: ArrayList<Attachment>,
    private val listener: AdapterListener
) : RecyclerView.Adapter<StudyMaterialAdapter.ViewHolder>() {

    interface AdapterListener {
        fun onStorageAccessRequested()
        fun onAdapterEvent()
        fun onAttachmentViewed(attachmentName: String)
        fun onDeleteAttachment(attachment: Attachment)
        fun onRenameAttachment(attachment: Attachment, position: Int)
        fun onEditFolder(folderModel: FolderModel)
        fun onDeleteFolder(folderModel: FolderModel)
        fun onFolderClicked(folderModel: FolderModel)
        fun getBatchCode(): String
        fun isFilterVisible(): Boolean
        fun getAttachmentViewCount(attachmentName: String): Int
        fun handleGuestClick(): Boolean
        fun onTagsFilterClicked() {}
    }

    private var freeResource = true
    private var canEdit = false
    /**
     * When false, an attachment tap only asks the listener for storage access instead of opening
     * the attachment.
     */
    private var storagePermissionGranted = false

    fun setFreeResource(free: Boolean) {
        freeResource = free
    }

    fun setCanEdit(canEdit: Boolean) {
        this.canEdit = canEdit
    }

    fun setStoragePermissionGranted(granted: Boolean) {
        storagePermissionGranted = granted
    }

    /**
     * This is the only way to drop rows, because setFolders and setAttachments only append.
     */
    fun clearItems() {
        folders.clear()
        attachments.clear()
        notifyDataSetChanged()
    }

    /** Appends a page of folders ([query] only as searched; the server filtered them). */
    fun setFolders(list: List<FolderModel>?, query: String?) {
        // A null list returns early, leaving the rows unchanged and the view not notified.
        folders.addAll(list ?: return)
        notifyDataSetChanged()
    }

    fun setAttachments(list: List<Attachment>?, query: String?) {
        attachments.addAll(list ?: return)
        notifyDataSetChanged()
    }

    /** The attachment row at [position] takes the new name. */
    fun updateItemName(name: String?, position: Int) {
        // The adapter position is converted to an attachment index: with 3 folders, position 5 is
        // attachments[2]. A folder position gives a negative index, so getOrNull returns null and
        // nothing changes.
        val attachment = attachments.getOrNull(position - folders.size) ?: return
        // A replacement Attachment is built from the old one's fields with [name] passed in its
        // place, then only that row is redrawn.
        attachments[position - folders.size] = Attachment(attachment.id, attachment.url, attachment.localPath, attachment.getFormat(),
            attachment.getPublic_id(), name, attachment.isUploaded)
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = folders.size + attachments.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_study_material, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Visibility is reset on every bind because holders are recycled between folder rows and
        // attachment rows.
        holder.options.visibility = if (canEdit) View.VISIBLE else View.GONE
        // With 2 folders, position 1 is the last folder and position 2 is the first attachment.
        if (position < folders.size) {
            val folder = folders[position]
            holder.icon.setImageResource(R.drawable.ic_folder_new)
            holder.name.text = folder.name
            holder.info.text = CommonUtils.getTagsString(folder.tags)
            // A true result from handleGuestClick consumes the tap, and the folder is not opened.
            holder.itemView.setOnClickListener { if (!listener.handleGuestClick()) listener.onFolderClicked(folder) }
            holder.options.setOnClickListener { showOptions(it, { listener.onEditFolder(folder) }, { listener.onDeleteFolder(folder) }) }
        } else {
            val attachment = attachments[position - folders.size]
            // A null file name shows as empty text and is also the key used for the view count.
            val name = attachment.getFileName() ?: ""
            holder.icon.setImageResource(R.drawable.ic_doc_black)
            holder.name.text = name
            // A count of zero or less shows nothing rather than 0.
            holder.info.text = listener.getAttachmentViewCount(name).takeIf { it > 0 }?.toString() ?: ""
            holder.itemView.setOnClickListener {
                if (listener.handleGuestClick()) return@setOnClickListener
                // Without storage permission the tap only requests access. The attachment opens on
                // a later tap, after setStoragePermissionGranted(true) has been called.
                if (!storagePermissionGranted) listener.onStorageAccessRequested()
                else {
                    listener.onAttachmentViewed(name)
                    // The row is redrawn so that getAttachmentViewCount is read again after
                    // onAttachmentViewed.
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            }
            holder.options.setOnClickListener {
                // The position is read when the menu item is chosen, so the rename reports the
                // row's current adapter position, which is the form updateItemName takes.
                showOptions(it, { listener.onRenameAttachment(attachment, holder.bindingAdapterPosition) }, { listener.onDeleteAttachment(attachment) })
            }
        }
    }

    /**
     * Any menu item other than option_edit runs onDelete. Returning true marks the click as
     * handled.
     */
    private fun showOptions(anchor: View, onEdit: () -> Unit, onDelete: () -> Unit) {
        PopupMenu(anchor.context, anchor).apply {
            inflate(R.menu.menu_edit_delete)
            setOnMenuItemClickListener {
                if (it.itemId == R.id.option_edit) onEdit() else onDelete()
                true
            }
        }.show()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a missing view id fail when the holder is created rather than later, at
         * bind.
         */
        val icon: ImageView = view.findViewById(R.id.ivMaterialIcon)!!
        val name: TextView = view.findViewById(R.id.tvMaterialName)!!
        val info: TextView = view.findViewById(R.id.tvMaterialInfo)!!
        val options: View = view.findViewById(R.id.tvMaterialOptions)!!
    }
}
