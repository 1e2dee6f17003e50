/*
 * Lists the bundle courses as checkboxes labelled with name and rupee price. The ticked course ids
 * are kept in a set keyed by id, so ticks survive row recycling. Binding detaches the old check
 * listener before setting the check state, so recycled rows do not report changes. Each user tick
 * updates the set and passes the listener a copy.
 */
package bundleadapter

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.utils.CurrencyFormatter

/** The courses that can be bought with the store course (prices in paise, shown in rupees); each tick reports the chosen ids. */
class BundleCourseAdapter(
    private val listener: OnBundleCourseListener,
    private val overview: GetOverviewModel.OverViewCourseModel?
) : RecyclerView.Adapter<BundleCourseAdapter.Holder>() {

    interface OnBundleCourseListener {
        fun onCoursesSelected(selectedCourses: HashSet<Int>)
    }

    class Holder(val box: CheckBox) : RecyclerView.ViewHolder(box)

    private var courses: List<BaseBundleModel.BundleCourse> = emptyList()
    private val selected = HashSet<Int>()

    fun setBundleData(model: BaseBundleModel) {
        courses = model.data?.courses.orEmpty()
        notifyDataSetChanged()
    }

    /**
     * Returns the live set, not a copy, so later ticks show through it.
     */
    fun getSelectedCourseIds(): Collection<Int?>? = selected

    fun refresh() = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(CheckBox(parent.context))

    override fun getItemCount() = courses.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = courses[position]
        // The previous course's listener must go first. Otherwise, setting isChecked below would
        // report a change for that course.
        holder.box.setOnCheckedChangeListener(null)
        // Amounts are in paise. 49900 becomes "499.0" before formatting, and a missing amount
        // becomes "0.0".
        holder.box.text = "${course.name}  ${CurrencyFormatter.getInstance().formatPrice(((course.amount ?: 0) / 100.0).toString())}"
        holder.box.isChecked = course.courseId in selected
        holder.box.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(course.courseId) else selected.remove(course.courseId)
            // A copy is sent, so the listener cannot change the adapter's set.
            listener.onCoursesSelected(HashSet(selected))
        }
    }
}
