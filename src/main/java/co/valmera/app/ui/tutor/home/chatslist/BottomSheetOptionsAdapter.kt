/*
 * Shows bottom-sheet options as a list of rows, each with its text and an icon loaded by Glide,
 * and hands the deeplink of a tapped row to the listener. The holder fills its two views from one
 * option, and the adapter inflates a binding per holder, binds the option at each position and
 * attaches the click handler there.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.BottomSheetOption
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.bumptech.glide.Glide
import databinding.ItemBottomSheetOptionBinding

class BottomSheetOptionsAdapter(
    private val options: ArrayList<BottomSheetOption>,
    private val interaction: OptionInteractionListener
) : RecyclerView.Adapter<BottomSheetOptionsAdapter.OptionViewHolder>() {

    class OptionViewHolder(val binding: ItemBottomSheetOptionBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var titleView: TextView = binding.tvOptionTitle
        var iconView: ImageView = binding.ivOptionIcon

        fun bind(bottomSheetOption: BottomSheetOption) {
            titleView.text = bottomSheetOption.text
            // Glide loads the icon source asynchronously into the recycled image view, replacing
            // whatever an earlier row showed there.
            Glide.with(itemView.context).load(bottomSheetOption.icon).into(iconView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val binding = ItemBottomSheetOptionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return OptionViewHolder(binding)
    }

    override fun getItemCount(): Int = options.size

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bind(options[position])
        // The handler reads options[position] when the tap happens, using the position captured
        // when the row was bound.
        holder.itemView.setOnClickListener {
            interaction.onDeeplinkSelected(options[position].deeplink)
        }
    }

    interface OptionInteractionListener {
        /**
         * The deeplink is passed on as it is, including null.
         */
        fun onDeeplinkSelected(deeplink: DeeplinkModel?)
    }
}
