/*
 * Shows group chat participants by name, using a list shared with the caller, and appends or
 * replaces pages as they arrive. Tapping a row reports the participant. The options icon reports
 * the participant's options, and its visibility depends on uiType and admin rights.
 */
package chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser

/** The participants of a group chat; a row opens the profile, its options icon the participant's options. */
class ParticipantsAdapter(
    private val context: Context,
    private val items: ArrayList<ChatUser>,
    private val listener: Listener,
    private val uiType: Int,
    private val isAdmin: Boolean
) : RecyclerView.Adapter<ParticipantsAdapter.ViewHolder>() {

    interface Listener {
        fun onParticipantClick(chatUser: ChatUser)
        fun onParticipantOptionsClick(user: ChatUser)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvParticipantName)
        val options: View = view.findViewById(R.id.ivParticipantOptions)
    }

    /**
     * With reset, the list is emptied first, so a refresh or a new search replaces the rows.
     * Otherwise the page is appended. Either way, the list given at construction is changed in
     * place.
     */
    fun updateParticipants(participants: ArrayList<ChatUser>, reset: Boolean) {
        if (reset) items.clear()
        items.addAll(participants)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_participant, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = items[position]
        holder.name.text = user.name
        holder.itemView.setOnClickListener { listener.onParticipantClick(user) }
        // Options show unless uiType is 1. With uiType 8 they show only for an admin. Example:
        // uiType 8 without admin hides them, while uiType 3 shows them for anyone.
        holder.options.visibility = if (uiType != 1 && (isAdmin || uiType != 8)) View.VISIBLE else View.GONE
        holder.options.setOnClickListener { listener.onParticipantOptionsClick(user) }
    }
}
