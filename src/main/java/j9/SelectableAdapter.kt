/*
 * Shows Selectable items as checkable rows and keys the selection by each item's index in the full
 * list, so ticks persist while filter swaps the subset shown. Each tap toggles the map entry and
 * reports the new count to the listener.
 */
package j9

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.base.Selectable

/** Rows of [Selectable] items (their text is [toString]) to tick; [filter] narrows the rows shown. */
class SelectableAdapter(private val items: ArrayList<Selectable>) : RecyclerView.Adapter<SelectableAdapter.Holder>() {

    interface OnSelectionChangedListener {
        fun onSelectionChanged(selectedItemsCount: Int)
    }

    class Holder(val text: CheckedTextView) : RecyclerView.ViewHolder(text)

    private var shown: List<Selectable> = items
    /**
     * Keys are indices into items, not into shown; LinkedHashMap keeps the order in which items
     * were ticked.
     */
    private val selected = LinkedHashMap<Int, Selectable>()
    private var listener: OnSelectionChangedListener? = null

    fun setSelectedItems(selectedItems: ArrayList<Selectable>) {
        selected.clear()
        // Each item is located with indexOf; items not in the list are skipped.
        selectedItems.forEach { item -> items.indexOf(item).takeIf { it >= 0 }?.let { selected[it] = items[it] } }
        notifyDataSetChanged()
    }

    fun setOnSelectionChangedListener(listener: OnSelectionChangedListener) {
        this.listener = listener
    }

    fun filter(query: String) {
        // An empty query matches every item.
        shown = items.filter { it.toString().contains(query, ignoreCase = true) }
        notifyDataSetChanged()
    }

    fun getSelectedMap(): Map<Int, Selectable> = selected

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context)
        .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false) as CheckedTextView)

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = shown[position]
        // Maps the shown row back to its index in the full list, the key the selection uses.
        val index = items.indexOf(item)
        holder.text.text = item.toString()
        holder.text.isChecked = selected.containsKey(index)
        holder.text.setOnClickListener {
            // remove returns null when the index was not selected, so a single call both unticks
            // and decides whether to tick.
            if (selected.remove(index) == null) selected[index] = item
            holder.text.isChecked = selected.containsKey(index)
            listener?.onSelectionChanged(selected.size)
        }
    }
}
