package co.valmera.app.ui.tutor.composemessage

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.notices.history.Attachment

/**
 * The files of a message, one row each with the file's name. [presenter] is the screen's
 * presenter (no member of it is used); [isEditable] is kept for the callers, and [removable] lets a long press remove a file.
 */
class AttachmentsAdapter(
    private val context: Context,
    private val items: List<Attachment>,
    private val presenter: Any,
    private val isEditable: Boolean,
    private val removable: Boolean
) : RecyclerView.Adapter<AttachmentsAdapter.ViewHolder>() {

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val padding = (context.resources.displayMetrics.density * 12).toInt()
        return ViewHolder(TextView(context).apply { setPadding(padding, padding, padding, padding) })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = items[position].getFileName() ?: items[position].url
        // A long press asks to remove the file when [removable] allows it (folder attachments)
        holder.name.setOnLongClickListener { if (removable) items.getOrNull(holder.bindingAdapterPosition)?.let { onRemove?.invoke(it) }; removable }
    }

    private var onRemove: ((Attachment) -> Unit)? = null

    fun setOnRemoveListener(listener: (Attachment) -> Unit) {
        onRemove = listener
    }

    override fun getItemCount(): Int = items.size
}
