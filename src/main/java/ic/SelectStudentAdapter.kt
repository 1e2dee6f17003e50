/*
 * Binds students to checkboxes and keeps the selection as exceptions to a mode: with allSelected
 * false, selectedIds holds the ticked students, and with it true, unselectedIds holds the unticked
 * ones. isTicked and setTicked read and write that pair by student id, not position, so ticks
 * survive added pages, replaced lists and recycled rows. selectAll resets the mode outside search,
 * but in search mode it only adds exceptions for the rows now listed.
 */
package ic

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel

/**
 * Students with a tick each. While "all" is selected the ticks left off are kept in
 * [getUnselectedIds]; otherwise the ticked ones in [getSelectedIds] (student ids).
 */
class SelectStudentAdapter(private val items: ArrayList<StudentBaseModel>) : RecyclerView.Adapter<SelectStudentAdapter.ViewHolder>() {

    interface SelectAllListener {
        fun onSelectAllChanged(selectAll: Boolean)
    }

    private val selectedIds = mutableListOf<Int>()
    private val unselectedIds = mutableListOf<Int>()
    private var allSelected = false
    private var searchMode = false
    private var listener: SelectAllListener? = null

    class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    fun setSelectAllListener(listener: SelectAllListener) {
        this.listener = listener
    }

    /**
     * These return the live lists, not copies, so callers see later changes.
     */
    fun getSelectedIds(): MutableList<Int> = selectedIds

    fun getUnselectedIds(): MutableList<Int> = unselectedIds

    /**
     * Unlike selectAll, this switches the mode without clearing either list, so exceptions
     * recorded earlier still apply.
     */
    fun setAllSelected(all: Boolean) {
        allSelected = all
        listener?.onSelectAllChanged(all)
        notifyDataSetChanged()
    }

    fun setSearchMode(on: Boolean) {
        searchMode = on
    }

    fun isSearchMode(): Boolean = searchMode

    fun updateList(list: ArrayList<StudentBaseModel>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addList(list: ArrayList<StudentBaseModel>) {
        val start = items.size
        items.addAll(list)
        // Only the new rows are announced, so rows already bound keep their state.
        notifyItemRangeInserted(start, list.size)
    }

    /** Shows the kept selection on the rows now listed. */
    fun refreshSelection() = notifyDataSetChanged()

    /** Ticks or clears every student; while searching, only the students listed. */
    fun selectAll(select: Boolean) {
        // While searching, the mode stays as it is and each listed student gets an exception
        // instead, leaving students not listed unchanged.
        if (searchMode) {
            items.forEach { setTicked(it.studentId, select) }
        } else {
            // Outside search, switching mode clears both lists, so every student takes the new
            // state.
            allSelected = select
            selectedIds.clear()
            unselectedIds.clear()
        }
        listener?.onSelectAllChanged(select)
        notifyDataSetChanged()
    }

    private fun isTicked(id: Int) = if (allSelected) id !in unselectedIds else id in selectedIds

    private fun setTicked(id: Int, ticked: Boolean) {
        val list = if (allSelected) unselectedIds else selectedIds
        list.remove(id)
        // The id is kept only when its tick differs from the mode. Example: with allSelected true,
        // unticking student 7 adds 7 to unselectedIds, and ticking it again removes it.
        if (ticked != allSelected) list.add(id)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_select_student, parent, false) as CheckBox)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val student = items[position]
        holder.checkBox.text = student.name
        // The old listener is removed before isChecked is set, so the recycled row does not write
        // the new student's state under the previous student's id.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = isTicked(student.studentId)
        holder.checkBox.setOnCheckedChangeListener { _, checked -> setTicked(student.studentId, checked) }
    }
}
