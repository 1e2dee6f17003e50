/*
 * Lists RecipientModel rows with a check box, or with a radio button when a row's type is "radio",
 * and keeps each row's choice in the model's own isSelected. items is the full list and visible is
 * the part shown after filtering. Select-all and radio clearing act on all items, including rows
 * the filter hides. Every selection change is reported to the listener, with true only when it
 * comes from updateSelectAll. readOnly blocks row clicks but not select-all.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.RecipientModel

/**
 * The batches or courses to choose from: a tick box a row, or a radio button when the row's type is "radio" (one choice).
 * Each change is told to the listener; `updateLabel` is true when it comes from select-all.
 */
class RecipientsAdapter(
    private val context: Context,
    private val items: ArrayList<RecipientModel>,
    private val listener: SelectionListener
) : RecyclerView.Adapter<RecipientsAdapter.Holder>() {

    interface SelectionListener {
        fun onSelectionChanged(recipient: RecipientModel, updateLabel: Boolean)
    }

    /**
     * Starts out as the items list itself, not a copy, until filter replaces it.
     */
    private var visible: List<RecipientModel> = items
    private var readOnly = false

    fun updateSelectAll(flag: Int) {
        items.forEach {
            // A flag of 1 selects every item and any other value clears every item. The listener
            // hears about each item, even one whose state did not change.
            it.isSelected = flag == 1
            listener.onSelectionChanged(it, true)
        }
        notifyDataSetChanged()
    }

    /** Shows the rows whose name holds [query] (all for null). */
    fun filter(query: String?) {
        // A null name never matches. An empty query matches every row with a non-null name.
        visible = if (query == null) items else items.filter { it.name?.contains(query, ignoreCase = true) == true }
        notifyDataSetChanged()
    }

    /**
     * An empty list never counts as all selected.
     */
    fun isAllSelected(): Boolean = items.isNotEmpty() && items.all { it.isSelected }

    fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly
    }

    fun getVisibleItems(): List<RecipientModel> = visible

    override fun getItemCount() = visible.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_recipient, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val recipient = visible[position]
        val radio = recipient.type == "radio"
        holder.name.text = recipient.name
        holder.check.visibility = if (radio) View.GONE else View.VISIBLE
        holder.radio.visibility = if (radio) View.VISIBLE else View.GONE
        holder.check.isChecked = recipient.isSelected
        holder.radio.isChecked = recipient.isSelected
        holder.itemView.setOnClickListener {
            if (readOnly) return@setOnClickListener
            if (radio) {
                // Tapping the radio row that is already selected does nothing, so a radio choice
                // cannot be cleared by tapping it again.
                if (recipient.isSelected) return@setOnClickListener
                // Clears the previous choices across all items, visible or not, and reports each
                // of them before the new choice is reported.
                items.filter { it.isSelected }.forEach {
                    it.isSelected = false
                    listener.onSelectionChanged(it, false)
                }
                recipient.isSelected = true
            } else {
                recipient.isSelected = !recipient.isSelected
            }
            listener.onSelectionChanged(recipient, false)
            // Redraws every row, because a radio choice also changes other rows.
            notifyDataSetChanged()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.recipient_name)
        val check: CompoundButton = view.findViewById(R.id.recipient_check)
        val radio: CompoundButton = view.findViewById(R.id.recipient_radio)
    }
}
