/*
 * Each status is shown as a padded TextView row built in code, with no layout file. Taps go to a
 * single optional listener, which is set through setOnStatusSelectedListener.
 */
package je

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.enquiry.EnquiryStatus

/** The statuses of the update-status sheet, one text row each; a tap reports the status. */
class EnquiryStatusAdapter(private val context: Context, private val statuses: List<EnquiryStatus>) :
    RecyclerView.Adapter<EnquiryStatusAdapter.Holder>() {

    private var listener: OnStatusSelectedListener? = null

    fun setOnStatusSelectedListener(listener: OnStatusSelectedListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(context).apply { setPadding(40, 30, 40, 30) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = statuses[position].name
        // The position is read at click time through bindingAdapterPosition rather than the bound
        // position. getOrNull drops taps when that position is NO_POSITION (-1) or out of range.
        // With no listener set, a tap does nothing.
        holder.text.setOnClickListener { statuses.getOrNull(holder.bindingAdapterPosition)?.let { listener?.onStatusSelected(it) } }
    }

    override fun getItemCount() = statuses.size

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    interface OnStatusSelectedListener {
        fun onStatusSelected(status: EnquiryStatus?)
    }
}
