/*
 * Shows a list of Attachment objects as rows built in code, each with a name text and a remove
 * icon. The caller keeps reading and changing that same list through the adapter's item methods.
 * Two flags, showAll and editable, are read on every bind, so both setters redraw every row. A
 * collapsed list hides rows by giving them zero height, and the item count stays the full size.
 * Removal happens in the row's click handler, which reports to the current listener first and then
 * deletes the entry from the shared list.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment

/**
 * The files of a homework (its attachments, remark files or answers), one row each with the file's
 * name. Collapsed ([setShowAll] false) only the first two rows show; while editable each row has a
 * remove button, which tells the listener before the row goes.
 */
class AttachmentsAdapter(
    private val context: Context,
    private val items: ArrayList<Attachment>,
    private val batchId: String,
    private var listener: AttachmentListener
) : RecyclerView.Adapter<AttachmentsAdapter.ViewHolder>() {

    interface AttachmentListener {
        fun onAttachmentRemoved(attachment: Attachment)
    }

    private var homeworkId: String? = null
    private var showAll = true
    private var editable = false

    class ViewHolder(val row: LinearLayout, val name: TextView, val remove: ImageView) : RecyclerView.ViewHolder(row)

    fun setEventsListener(homeworkId: String, listener: Any?) {
        this.homeworkId = homeworkId
    }

    fun setAttachmentListener(listener: AttachmentListener) {
        this.listener = listener
    }

    /**
     * Returns the live list itself rather than a copy, so the caller also sees rows deleted by the
     * remove buttons.
     */
    fun getItems(): ArrayList<Attachment> = items

    fun updateItem(index: Int, item: Attachment) {
        items[index] = item
        notifyItemChanged(index)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(newItems: ArrayList<Attachment>) {
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setShowAll(showAll: Boolean) {
        this.showAll = showAll
        notifyDataSetChanged()
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Converts 8 dp to pixels: 8 at density 1.0, and 24 at density 3.0.
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        val name = TextView(context).apply {
            // Zero width with weight 1 lets the name fill whatever space the remove icon leaves.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val remove = ImageView(context).apply {
            setImageResource(R.drawable.ic_remove_attachment)
            contentDescription = context.getString(R.string.remove_attachment)
        }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(name)
            addView(remove)
        }
        return ViewHolder(row, name, remove)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // When collapsed, positions 0 and 1 stay visible and every later row is GONE. For example,
        // with five files three rows are hidden, but getItemCount still reports 5.
        holder.row.visibility = if (showAll || position < 2) View.VISIBLE else View.GONE
        // The height is set as well so that a hidden row takes no space. A recycled row gets
        // WRAP_CONTENT back when it is bound as visible again.
        holder.row.layoutParams.height = if (holder.row.visibility == View.VISIBLE) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        // The model's file name is used when present. Otherwise the text after the last slash of
        // url is shown, or of localPath when url is empty; for example, a path ending in
        // /notes/hw1.pdf shows hw1.pdf.
        holder.name.text = item.getFileName() ?: item.url.ifEmpty { item.localPath }.substringAfterLast('/')
        holder.remove.visibility = if (editable) View.VISIBLE else View.GONE
        holder.remove.setOnClickListener {
            // The position is read at click time, not captured at bind, because earlier removals
            // shift the rows. A row that is no longer in the adapter is ignored.
            val index = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return@setOnClickListener
            // The listener receives the attachment while it is still in the list; the row is
            // removed only afterwards.
            listener.onAttachmentRemoved(items[index])
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }
}
