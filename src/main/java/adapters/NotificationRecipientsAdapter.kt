/*
 * Shows recipient labels as rows, each with a remove control that is visible only while removable
 * is on. updateList and clearList swap in a new list and setRemovable flips the flag, and each of
 * them redraws every row. A remove click reports the row's current adapter position to the
 * listener, whose onRemoveClicked does nothing unless the listener overrides it.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** The recipient chips of a notification ("3 Batch(s)"); removable ones carry a remove button. */
class NotificationRecipientsAdapter(
    private val context: Context,
    private var labels: ArrayList<String>,
    private var removable: Boolean,
    private val listener: RecipientsAdapterListener
) : RecyclerView.Adapter<NotificationRecipientsAdapter.Holder>() {

    interface RecipientsAdapterListener {
        fun onRemoveClicked(position: Int) {}
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.tv_recipient)
        val remove: View = view.findViewById(R.id.iv_remove_recipient)
    }

    fun updateList(labels: ArrayList<String>) {
        // Stores a copy, so later changes to the caller's list do not change the rows until
        // updateList is called again.
        this.labels = ArrayList(labels)
        notifyDataSetChanged()
    }

    fun setRemovable(removable: Boolean) {
        this.removable = removable
        notifyDataSetChanged()
    }

    fun clearList() {
        labels = ArrayList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_notification_recipient, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.label.text = labels[position]
        holder.remove.visibility = if (removable) View.VISIBLE else View.GONE
        // The position is read when the click happens, not when the row is bound. It can be
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.remove.setOnClickListener { listener.onRemoveClicked(holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = labels.size
}
