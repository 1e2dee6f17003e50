/*
 * Shows each price row as a padded text line made of its title and rupee amount. setPriceDetails
 * replaces all rows and redraws.
 */
package bundleadapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.utils.CurrencyFormatter

/** The price rows of the chosen courses and coupon (amounts in paise, shown in rupees). */
class PriceDetailsAdapter : RecyclerView.Adapter<PriceDetailsAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The list is held as given, not copied.
     */
    private var rows: List<CourseCouponsModel.PriceRow> = emptyList()

    fun setPriceDetails(details: List<CourseCouponsModel.PriceRow>) {
        rows = details
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(parent.context).apply { setPadding(16, 8, 16, 8) })

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        // Converts paise to rupees: 12050 becomes "120.5" before formatting, and a null amount
        // becomes "0.0".
        holder.text.text = "${row.title}: ${CurrencyFormatter.getInstance().formatPrice(((row.amount ?: 0) / 100.0).toString())}"
    }
}
