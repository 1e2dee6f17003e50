/*
 * Shows each user's name in a padded TextView row. The list given to the constructor is held and
 * changed in place, so updates and removals also change the caller's list.
 */
package recommendcourse

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser

/** The chosen recipients as name chips; a removable chip leaves the list when tapped. */
class RecommendUserAdapter(
    private val context: Context,
    private val users: ArrayList<RecommendUser>,
    private val removable: Boolean,
    private val listener: RecommendUserAdapterListener
) : RecyclerView.Adapter<RecommendUserAdapter.Holder>() {

    interface RecommendUserAdapterListener

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun getRecommendUsers(): ArrayList<RecommendUser>? = users

    /**
     * Replaces the contents rather than the reference, so getRecommendUsers keeps returning the
     * same list object; null leaves it empty.
     */
    fun updateRecommendUsers(users: ArrayList<RecommendUser>?) {
        this.users.clear()
        users?.let { this.users.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(context).apply { setPadding(16, 8, 16, 8) })

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = users[position].name
        holder.text.setOnClickListener {
            // The holder's position is read at tap time rather than at bind time, since earlier
            // removals shift the rows. A negative position means the row is no longer bound, and
            // the tap is then ignored.
            if (removable && holder.bindingAdapterPosition >= 0) {
                users.removeAt(holder.bindingAdapterPosition)
                notifyDataSetChanged()
            }
        }
    }
}
