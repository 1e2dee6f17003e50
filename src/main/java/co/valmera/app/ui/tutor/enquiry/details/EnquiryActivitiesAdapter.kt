/*
 * Shows each follow-up in the shared items list as one padded TextView whose text joins the
 * follow-up's type, formatted due time and status with " · ". updateList replaces the list's
 * contents and redraws every row. Each row's click goes to the one listener set through
 * setOnItemClickListener.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryFollowup
import je.EnquiryDetailsPresenter
import ne.DateHelper
import ne.DateFormatter

/** An enquiry's follow-ups, one text row each (type, due time, status); a tap reports the follow-up. */
class EnquiryActivitiesAdapter(
    private val context: Context,
    private val items: ArrayList<EnquiryActivity>,
    private val presenter: EnquiryDetailsPresenter<*>
) : RecyclerView.Adapter<EnquiryActivitiesAdapter.Holder>() {

    private var listener: OnActivityClickListener? = null
    private val dateHelper = DateHelper<DateFormatter>()

    fun setOnItemClickListener(listener: OnActivityClickListener) {
        this.listener = listener
    }

    /**
     * A null list empties the adapter. The list the constructor received is cleared and refilled
     * in place, not replaced.
     */
    fun updateList(items: List<EnquiryActivity>?) {
        this.items.clear()
        items?.let { this.items.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(context).apply { setPadding(40, 20, 40, 20) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // A type the lookup recognises shows its name, an unrecognised one shows as stored, and a
        // missing one shows as an empty string.
        val type = item.type?.let { EnquiryFollowup.valueOfFollowupValue(it, context)?.name ?: it } ?: ""
        holder.text.text = listOfNotNull(type, dateHelper.formatDate(item.endTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), item.status)
            .joinToString(" · ")
        // The position is read when the row is tapped, so a row shifted by later changes reports
        // its current item. A row no longer bound gives -1, and getOrNull then passes null.
        holder.text.setOnClickListener { listener?.onActivityClick(items.getOrNull(holder.bindingAdapterPosition)) }
    }

    override fun getItemCount() = items.size

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    interface OnActivityClickListener {
        fun onActivityClick(activity: EnquiryActivity?)
    }
}
