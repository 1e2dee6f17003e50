/*
 * Holds the full contact list and a filtered list; the filter's results replace the filtered list,
 * and binding reads only from it. Selection lives in selectedContacts, keyed by mobile number in
 * insertion order, so it survives filtering and rebinding, and every bind sets the checkbox from
 * the map. In single-select mode a check first clears the map, and a posted full refresh unchecks
 * the other visible rows.
 */
package co.valmera.app.ui.common.selectcontacts

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel

/** The device contacts, filtered by name or number; a tap selects (one only when [isSingleSelect]), keyed by number. */
class AddFromContactsAdapter(
    private val activity: Activity?,
    private var contacts: ArrayList<ContactModel>,
    private val isSingleSelect: Boolean
) : RecyclerView.Adapter<AddFromContactsAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the full list and is replaced by each published filter result.
     */
    private var shown: List<ContactModel> = contacts
    /**
     * Contacts with no number all map to the same empty key, so only one of them can be selected
     * at a time.
     */
    val selectedContacts = LinkedHashMap<String, ContactModel>()

    class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    /**
     * Also clears any active filter by showing the whole new list; the selections in
     * selectedContacts are kept.
     */
    fun updateContacts(contacts: ArrayList<ContactModel>) {
        this.contacts = contacts
        shown = contacts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(activity ?: parent.context).inflate(R.layout.item_select_contact, parent, false) as CheckBox)

    override fun getItemCount(): Int = shown.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = shown[position]
        val key = contact.mobile.orEmpty()
        holder.checkBox.text = "${contact.name.orEmpty()}\n${contact.mobile.orEmpty()}"
        // Removing the old listener first stops a recycled holder from firing it, for its previous
        // contact, while isChecked is set below.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedContacts.containsKey(key)
        holder.checkBox.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                // Clearing before adding keeps at most one entry in single-select mode.
                if (isSingleSelect) selectedContacts.clear()
                selectedContacts[key] = contact
            } else selectedContacts.remove(key)
            // Deferred with post so the full refresh runs after this checkbox callback returns; it
            // redraws the other rows so their boxes show as unchecked.
            if (isSingleSelect) holder.itemView.post { notifyDataSetChanged() }
        }
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null or all-space query becomes empty and restores the whole list.
            val query = constraint?.toString()?.trim().orEmpty()
            // Names match ignoring case; numbers match as a plain substring, so "98" finds "+91
            // 98765…".
            val matches = if (query.isEmpty()) contacts else contacts.filter {
                it.name.orEmpty().contains(query, ignoreCase = true) || it.mobile.orEmpty().contains(query)
            }
            return FilterResults().apply { values = matches; count = matches.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Null or wrongly typed results fall back to the full list instead of an empty screen.
            shown = results?.values as? List<ContactModel> ?: contacts
            notifyDataSetChanged()
        }
    }
}
