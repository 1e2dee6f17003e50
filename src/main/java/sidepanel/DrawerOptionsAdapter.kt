/*
 * A RecyclerView adapter that shows each drawer option's display name in an inflated TextView row
 * and forwards taps to a single registered listener. The option list is taken once, at
 * construction. A null organisation, or one without options, gives an empty drawer.
 */
package sidepanel

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.drawer.DrawerOptionsModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** The side drawer's entries: the organisation's [OrganizationDetails.drawerOptions], one row each. */
class DrawerOptionsAdapter(private val context: Context, org: OrganizationDetails?) :
    RecyclerView.Adapter<DrawerOptionsAdapter.ViewHolder>() {

    private val options: List<DrawerOptionsModel> = org?.drawerOptions.orEmpty()
    /**
     * This stays null until setOptionClickListener is called, and taps made before then are
     * dropped.
     */
    private var listener: OptionClickListener? = null

    interface OptionClickListener {
        fun onOptionClick(option: DrawerOptionsModel?)
    }

    fun setOptionClickListener(listener: OptionClickListener) {
        this.listener = listener
    }

    /**
     * The root of item_drawer_option must be a TextView, or this cast fails.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_drawer_option, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        holder.name.text = option.displayName
        // The listener is read at tap time, so one set after the row was bound still receives the
        // tap.
        holder.name.setOnClickListener { listener?.onOptionClick(option) }
    }

    override fun getItemCount(): Int = options.size

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)
}
