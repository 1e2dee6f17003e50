/*
 * Shows a chat's messages as rows, replacing the whole list whenever the activity hands over a new
 * one. On binding, each row's side and sender label depend on whether its senderId equals the id
 * given at construction.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbMessage

/** A chat's messages (a media or audio one by its file name): the user's own at the end side, others' at the start side under their sender's name. */
class MessagesAdapter(private val currentUserId: Int) : RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {

    private val items = ArrayList<DbMessage>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sender: TextView = view.findViewById(R.id.tvSenderName)
        val message: TextView = view.findViewById(R.id.tvMessage)
    }

    /**
     * Copies the messages in and redraws every row, so a caller's later edits to its list do not
     * reach the adapter.
     */
    fun setMessages(messages: List<DbMessage>) {
        items.clear()
        items.addAll(messages)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The user id is fixed when the adapter is built, so a later change of user does not move
        // rows.
        val own = item.senderId == currentUserId
        (holder.itemView as LinearLayout).gravity = if (own) Gravity.END else Gravity.START
        // The user's own messages hide the sender name; others' show it.
        holder.sender.visibility = if (own) View.GONE else View.VISIBLE
        holder.sender.text = item.senderName
        // A type other than "audio" or "media", including null, shows the message text itself.
        holder.message.text = when (item.type) {
            "audio" -> holder.itemView.context.getString(R.string.chat_audio_message, item.fileName)
            "media" -> holder.itemView.context.getString(R.string.chat_media_message, item.fileName)
            else -> item.message
        }
    }
}
