/*
 * Binds a test's students to editable rows of name, marks and a presence checkbox, and reports
 * each edit to MarkChangeListener. remember stores every student's marks and presence as first
 * seen, keyed by studentId. The holders' listeners compare edits against those stored values, and
 * so do getAddedCount and getDeletedIds. The rows edit the same StudentMarks objects that getMarks
 * returns, so reading them after editing gives the current values.
 */
package co.valmera.app.ui.tutor.testdetails

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.utils.AppConstants

/**
 * The students of a test with their marks and presence; editable rows take marks and presence. Marks a student had
 * when loaded and no longer has are [getDeletedIds]; students who had none and now have some are [getAddedCount].
 */
class StudentMarkAdapter(
    private val context: Context,
    private var students: ArrayList<StudentMarks>,
    private var maxMarks: Double,
    private val listener: MarkChangeListener,
    private val editable: Boolean,
    private var sectionsEnabled: Boolean?
) : RecyclerView.Adapter<StudentMarkAdapter.Holder>() {

    /** A student's marks or presence changed ([changed]: differs from what was loaded). */
    interface MarkChangeListener {
        fun onStudentMarkUpdated(marks: StudentMarks, changed: Boolean)
    }

    /**
     * These maps hold marks and presence per studentId as first loaded, so edits can be told apart
     * from loaded values; a later list with the same id overwrites its entry.
     */
    private val loadedMarks = HashMap<Int, Double?>()
    private val loadedPresence = HashMap<Int, Any?>()

    init {
        remember(students)
    }

    fun setMaxMarks(max: Double) {
        maxMarks = max
        notifyDataSetChanged()
    }

    fun setSectionsEnabled(enabled: Boolean) {
        sectionsEnabled = enabled
    }

    /** Shows [students] ([update]: after the rows already shown, else in their place). */
    fun setStudents(students: ArrayList<StudentMarks>, update: Boolean) {
        // With update the new students are appended; otherwise a copy is taken, so later changes
        // to the passed list do not touch the rows.
        if (update) this.students.addAll(students) else this.students = ArrayList(students)
        // Only the passed students are remembered; entries of earlier students stay in the maps.
        remember(students)
        notifyDataSetChanged()
    }

    fun getMarks(): ArrayList<StudentMarks> = students

    /**
     * Counts students who now have marks, had none when loaded, and are present. A student loaded
     * with null, now at 18.0 and present YES counts; an absent one with marks does not.
     */
    fun getAddedCount(): Int = students.count {
        it.marks != null && loadedMarks[it.studentId] == null && it.isPresent == AppConstants.TriState.YES.value
    }

    /**
     * Returns the ids of students who were loaded with marks and now have none.
     */
    fun getDeletedIds(): HashSet<Int> =
        students.filter { it.marks == null && loadedMarks[it.studentId] != null }.mapTo(HashSet()) { it.studentId }

    /** Orders the rows by [selector] (names or marks), lowest first. */
    fun <T : Comparable<T>> sortBy(selector: (StudentMarks) -> T?) {
        // compareBy places null keys first, so students without marks lead when sorting by marks.
        students.sortWith(compareBy(selector))
        notifyDataSetChanged()
    }

    private fun remember(list: List<StudentMarks>) = list.forEach {
        loadedMarks[it.studentId] = it.marks
        loadedPresence[it.studentId] = it.isPresent
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_student_name)
        val marks: EditText = view.findViewById(R.id.et_student_marks)
        val present: CheckBox = view.findViewById(R.id.cb_student_present)
        var student: StudentMarks? = null

        init {
            marks.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // student is null during binding, so the setText in onBindViewHolder is not
                    // reported as an edit.
                    val student = student ?: return
                    val value = s?.toString()?.toDoubleOrNull()
                    // Text that parses to the current value, such as "25" against 25.0, is not
                    // reported. Unparsable or empty text gives null, which clears the marks.
                    if (value == student.marks) return
                    student.marks = value
                    // changed compares with the loaded value, so typing back the original marks
                    // reports false.
                    listener.onStudentMarkUpdated(student, value != loadedMarks[student.studentId])
                }
            })
            present.setOnCheckedChangeListener { _, checked ->
                val student = student ?: return@setOnCheckedChangeListener
                val value = if (checked) AppConstants.TriState.YES.value else AppConstants.TriState.NO.value
                if (value == student.isPresent) return@setOnCheckedChangeListener
                student.isPresent = value
                listener.onStudentMarkUpdated(student, value != loadedPresence[student.studentId])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_student_mark, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val student = students[position]
        // Detaching the student first makes the listeners ignore the setText and isChecked below;
        // it is attached again once the row shows this student.
        holder.student = null
        holder.name.text = student.name
        // Whole numbers lose their decimal here, so 25.0 shows as 25.
        holder.marks.setText(student.marks?.let { format(it) } ?: "")
        holder.marks.hint = context.getString(R.string.testperf_out_of, format(maxMarks))
        holder.present.isChecked = student.isPresent == AppConstants.TriState.YES.value
        holder.marks.isEnabled = editable
        holder.present.isEnabled = editable
        holder.student = student
    }

    override fun getItemCount(): Int = students.size

    /**
     * value % 1 is 0.0 only for whole numbers: 40.0 gives "40", and 12.5 gives "12.5".
     */
    private fun format(value: Double): String = if (value % 1 == 0.0) value.toLong().toString() else value.toString()
}
