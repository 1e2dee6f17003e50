/*
 * A RecyclerView adapter that shows one radio button per entry in states. A tap makes that state
 * the selection, tells the listener, and rebinds every row, so only rows matching the new
 * selection stay checked.
 */
package statepicker

import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States

/** The states to pick from; the picked one is marked and reported to the listener. */
class StatePickerAdapter(
    private val states: List<States>,
    private val allStates: List<States>,
    private var selected: States?,
    private val listener: OnStateClickListener
) : RecyclerView.Adapter<StatePickerAdapter.Holder>() {

    interface OnStateClickListener {
        fun onStateClicked(countryResponse: States)
    }

    class Holder(val button: RadioButton) : RecyclerView.ViewHolder(button)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(RadioButton(parent.context))

    override fun getItemCount() = states.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val state = states[position]
        holder.button.text = state.name
        // Rows are matched by name, so two states with the same name are checked together.
        holder.button.isChecked = state.name == selected?.name
        holder.button.setOnClickListener {
            selected = state
            listener.onStateClicked(state)
            // A full rebind is what unchecks the previously selected row.
            notifyDataSetChanged()
        }
    }
}
