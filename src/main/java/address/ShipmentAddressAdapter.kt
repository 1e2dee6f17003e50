/*
 * Shows addresses from a list the adapter owns and changes in place. updateList copies new entries
 * into that list, unless it is handed the same list, and then redraws. Each row joins the address
 * parts that are not null with commas and marks the default with a radio button. It forwards
 * select, edit and delete to the listener. Edit passes the model bound at bind time, while delete
 * and select pass the row's position at click time.
 */
package address

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressModel
import extensions.isFlagOn

/** The shipping addresses, each with its default mark, edit and delete. */
class ShipmentAddressAdapter(
    private val items: ArrayList<ShipmentAddressModel>,
    private val listener: Listener
) : RecyclerView.Adapter<ShipmentAddressAdapter.Holder>() {

    interface Listener {
        fun onDeleteAddress(position: Int)
        fun onEditAddress(model: ShipmentAddressModel)
        fun onAddressSelected(position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val rbDefault: RadioButton = view.findViewById(R.id.rbDefault)
        val tvAddress: TextView = view.findViewById(R.id.tvAddress)
        val btnEdit: Button = view.findViewById(R.id.btnEdit)
        val btnDelete: Button = view.findViewById(R.id.btnDelete)
    }

    fun updateList(items: ArrayList<ShipmentAddressModel>) {
        // The identity check is needed because clearing the same list that was passed in would
        // empty it before addAll, which would leave no rows.
        if (items !== this.items) {
            this.items.clear()
            this.items.addAll(items)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_shipment_address, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Parts that are null are skipped. For example, name "Home", address1 "1 Main St", city
        // null, state "KA" and pincode 560001 give "Home, 1 Main St, KA, 560001".
        holder.tvAddress.text = listOfNotNull(item.name, item.address1, item.city, item.state, item.pincode?.toString())
            .joinToString(", ")
        holder.rbDefault.isChecked = item.isDefault.isFlagOn()
        holder.rbDefault.setOnClickListener { listener.onAddressSelected(holder.bindingAdapterPosition) }
        holder.btnEdit.setOnClickListener { listener.onEditAddress(item) }
        holder.btnDelete.setOnClickListener { listener.onDeleteAddress(holder.bindingAdapterPosition) }
    }
}
