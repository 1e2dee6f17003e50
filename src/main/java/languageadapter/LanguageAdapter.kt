/*
 * As a ListAdapter, the class receives new lists through submitList, and DIFF works out which rows
 * changed. Rows use the platform simple_list_item_1 layout, whose root is a TextView, hence the
 * cast in onCreateViewHolder.
 */
package languageadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.LocaleModel

/** The languages to choose from, one row each; a tap hands the row's language to [onSelected]. */
class LanguageAdapter(private val onSelected: (LocaleModel) -> Unit) :
    ListAdapter<LocaleModel, LanguageAdapter.ViewHolder>(DIFF) {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = getItem(position)
        holder.text.text = model.language
        holder.text.setOnClickListener { onSelected(model) }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<LocaleModel>() {
            // Two rows count as the same language when languageCode matches. Contents are compared
            // with LocaleModel's equals, and the row is redrawn when that returns false.
            override fun areItemsTheSame(old: LocaleModel, new: LocaleModel) = old.languageCode == new.languageCode
            override fun areContentsTheSame(old: LocaleModel, new: LocaleModel) = old == new
        }
    }
}
