/*
 * Keeps the students shown and the ids that are unchecked, not those checked, so a row is checked
 * unless its id is in that set. selectNew decides whether rows from later pages arrive checked.
 * selectedCount moves with the checkbox listeners and with the callers' updateSelectedCount. A tap
 * on a row stores the student in tapped before calling onInfoClick, so the getters read that row.
 */
package couponselection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import couponselection.SelectionModel.EligibleStudent

/**
 * The eligible students of a coupon, each checked until unchecked. A tap on a row shows the student's details
 * ([onInfoClick], then [getNameText], [getCourseNames], [getBatchNames] read the tapped row).
 */
class StudentAdapter(private val listener: Listener, private val onInfoClick: () -> Unit) :
    RecyclerView.Adapter<StudentAdapter.ViewHolder>() {

    interface Listener {
        fun onStudentChecked(id: String)
        fun onStudentUnchecked(id: String)
    }

    private val students = ArrayList<EligibleStudent>()
    private val unchecked = HashSet<Int>()
    private var selectable = true
    /**
     * False after deselectAll, until selectAll or a new first page. While it is false, each later
     * page's ids go straight into unchecked.
     */
    private var selectNew = true
    private var selectedCount = 0
    private var tapped: EligibleStudent? = null

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
        notifyDataSetChanged()
    }

    /** A first page: these students replace the list, all checked. */
    fun setEligibleIds(ids: ArrayList<EligibleStudent>?) {
        students.clear()
        unchecked.clear()
        selectNew = true
        setSelectedIds(ids)
    }

    /** A later page: these students are added, checked unless all were deselected. */
    fun setSelectedIds(ids: ArrayList<EligibleStudent>?) {
        ids?.forEach { if (!selectNew) unchecked.add(it.id) }
        students.addAll(ids.orEmpty())
        notifyDataSetChanged()
    }

    fun selectAll() {
        // Emptying unchecked checks every loaded row, and selectNew checks the rows that load
        // later.
        selectNew = true
        unchecked.clear()
        notifyDataSetChanged()
    }

    fun deselectAll() {
        selectNew = false
        // Marks every loaded id unchecked and zeroes the count. Rows loaded later arrive unchecked
        // through selectNew.
        students.forEach { unchecked.add(it.id) }
        selectedCount = 0
        notifyDataSetChanged()
    }

    fun updateSelectedCount(diff: Int) {
        selectedCount += diff
    }

    fun getSelectedCount(): Int = selectedCount

    fun getNameText(): String? = tapped?.name

    fun getCourseNames(): ArrayList<String>? = tapped?.courses

    fun getBatchNames(): ArrayList<String>? = tapped?.batches

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_student, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val student = students[position]
        holder.name.text = student.name
        holder.check.visibility = if (selectable) View.VISIBLE else View.GONE
        // The listener is removed before isChecked is set. Otherwise restoring a recycled holder's
        // state would count as a user toggle, change selectedCount and reach the listener.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = student.id !in unchecked
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                unchecked.remove(student.id)
                // Each user toggle moves the count by one and hands the listener the id as text.
                selectedCount++
                listener.onStudentChecked(student.id.toString())
            } else {
                unchecked.add(student.id)
                selectedCount--
                listener.onStudentUnchecked(student.id.toString())
            }
        }
        holder.itemView.setOnClickListener {
            tapped = student
            onInfoClick()
        }
    }

    override fun getItemCount(): Int = students.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The non-null assertions fail when the holder is created if item_coupon_student lacks
         * either view.
         */
        val check: CheckBox = view.findViewById(R.id.cbStudent)!!
        val name: TextView = view.findViewById(R.id.tvStudentName)!!
    }
}
