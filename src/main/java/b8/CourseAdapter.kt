/*
 * Shows downloaded courses as cards with a name and a pluralised file count, filtered by a
 * case-insensitive name substring. It keeps the full list and a filtered copy. setData resets
 * both, the filter rebuilds the copy from the full list, and binding and item count read only the
 * copy. After each change to the copy, the shown count is reported to the listener.
 */
package b8

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import v4.CourseData

/** The downloaded courses as cards (name, file count), filtered by name. */
class CourseAdapter(
    private val context: Context,
    private var items: ArrayList<CourseData>,
    private var filtered: ArrayList<CourseData>,
    private val listener: Listener
) : RecyclerView.Adapter<CourseAdapter.Holder>(), Filterable {

    interface Listener {
        fun onItemCountChanged(items: Int)
        fun onCourseClicked(courseData: CourseData)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_course_name)
        val count: TextView = view.findViewById(R.id.tv_file_count)
    }

    /**
     * Replaces the full list and shows all of it, so any earlier filter no longer applies until
     * the filter runs again.
     */
    fun setData(items: ArrayList<CourseData>) {
        this.items = items
        filtered = ArrayList(items)
        notifyDataSetChanged()
        listener.onItemCountChanged(filtered.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_offline_course, parent, false))

    override fun getItemCount() = filtered.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = filtered[position]
        holder.name.text = course.name
        // The count is both the plural selector and the format argument. 1 picks the singular
        // form, while 3 picks the plural form with 3 inserted.
        holder.count.text = context.resources.getQuantityString(R.plurals.offline_file_count, course.fileCount, course.fileCount)
        holder.itemView.setOnClickListener { listener.onCourseClicked(course) }
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(query: CharSequence?) = FilterResults().apply {
            // A null or empty query keeps every course. Otherwise the match is case-insensitive,
            // so "bio" matches "Biology", and a course with no name never matches. The result is a
            // new list, separate from items.
            values = ArrayList(items.filter { query.isNullOrEmpty() || it.name.orEmpty().contains(query, true) })
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(query: CharSequence?, results: FilterResults?) {
            // Missing results, or results that are not an ArrayList, show an empty list.
            filtered = results?.values as? ArrayList<CourseData> ?: ArrayList()
            notifyDataSetChanged()
            listener.onItemCountChanged(filtered.size)
        }
    }
}
