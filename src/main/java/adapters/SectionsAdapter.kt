/*
 * Shows one plain TextView row per section, built in code rather than inflated, with the section
 * name, scored marks and maximum marks placed into the leader_section_marks string. Both marks are
 * formatted to two decimals in the default locale. The scored part is shown as "-" when showScores
 * is off or when scoredMarks is null.
 */
package adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.TestSections
import java.util.Locale

/** A student's marks per section of a test, read only ("Algebra: 30.00 /50.00"). */
class SectionsAdapter(
    private val context: Context,
    private val sections: List<*>,
    editable: Boolean,
    private val showScores: Boolean,
    listener: SectionListener
) : RecyclerView.Adapter<SectionsAdapter.Holder>() {

    /** The screen showing the sections. */
    interface SectionListener

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        /**
         * Converts 8dp to pixels. For example, a density of 2.0 gives 16 px of top and bottom
         * padding.
         */
        val padding = (context.resources.displayMetrics.density * 8).toInt()
        return Holder(TextView(context).apply {
            setPadding(0, padding, 0, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // sections is typed List<*>, so each element is cast here. An element that is not a
        // TestSections throws ClassCastException at bind time.
        val section = sections[position] as TestSections
        val scored = section.scoredMarks?.takeIf { showScores }
            ?.let { String.format(Locale.getDefault(), "%.2f", it) } ?: "-"
        holder.text.text = context.getString(R.string.leader_section_marks, section.name ?: "",
            scored, String.format(Locale.getDefault(), "%.2f", section.maxMarks))
    }

    override fun getItemCount(): Int = sections.size
}
