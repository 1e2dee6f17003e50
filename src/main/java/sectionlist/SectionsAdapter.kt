/*
 * Shows a test's sections as rows of two text fields and writes edits straight back into the
 * section objects of the shared list. Each holder keeps a reference to its bound section. Binding
 * clears that reference before filling the fields, so the text watchers neither write the new text
 * into the previous section nor report a change; it is set again afterwards. Only changes to the
 * marks call updateTotalMarks.
 */
package sectionlist

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.TestSections

/** A test's sections (name, max marks) as the tutor defines them; while editable, each change updates the total. */
class SectionsAdapter(
    private val context: Context,
    private val sections: ArrayList<TestSections>,
    private var editable: Boolean,
    flag: Boolean,
    private val listener: SectionListener
) : RecyclerView.Adapter<SectionsAdapter.Holder>() {

    /** The sections' marks changed. */
    interface SectionListener {
        fun updateTotalMarks()
    }

    /** Adds a blank section. */
    fun addSection() {
        sections.add(TestSections())
        notifyItemInserted(sections.size - 1)
    }

    /** Every section has a name and marks above 0. */
    fun validateSections(): Boolean = sections.all { !it.name.isNullOrBlank() && (it.maxMarks ?: 0.0) > 0 }

    fun getSections(): ArrayList<TestSections> = sections

    fun setEditable(editable: Boolean) {
        this.editable = editable
        notifyDataSetChanged()
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: EditText = view.findViewById(R.id.et_section_name)
        val marks: EditText = view.findViewById(R.id.et_section_marks)
        var section: TestSections? = null

        init {
            name.addTextChangedListener(watcher { section?.name = it })
            marks.addTextChangedListener(watcher {
                val section = section ?: return@watcher
                // Text that is not a number, such as an empty field, stores null marks.
                section.maxMarks = it.toDoubleOrNull()
                listener.updateTotalMarks()
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_test_section, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val section = sections[position]
        holder.section = null
        holder.name.setText(section.name ?: "")
        // Whole marks drop the decimal, e.g. 25.0 shows "25" while 12.5 stays "12.5"; null shows
        // an empty field.
        holder.marks.setText(section.maxMarks?.let { if (it % 1 == 0.0) it.toLong().toString() else it.toString() } ?: "")
        holder.name.isEnabled = editable
        holder.marks.isEnabled = editable
        holder.section = section
    }

    override fun getItemCount(): Int = sections.size

    /**
     * Only the final text is passed on; a null Editable is ignored.
     */
    private fun watcher(changed: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (s != null) changed(s.toString())
        }
    }
}
