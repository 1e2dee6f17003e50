/*
 * Draws the chat panel from the shared view model. initViews fetches the activity-scoped
 * LiveSessionViewModel, rebuilds the message rows on each chat update, and re-reads the chat
 * switch on each metadata update. The panel's lifecycle reports to the SessionManager singleton:
 * onChatOpened on resume, resetUnreadCount on pause.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment
import session.SessionManager
import viewmodel.LiveSessionViewModel

/**
 * The live class's chat side panel: the class's messages (received and sent) and a line to send one as the CHAT
 * broadcast; sending is off while the class's chat is off. While it shows, messages count as read.
 */
class ChatFragment : BaseFragment() {

    private lateinit var viewModel: LiveSessionViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_chat, container, false)

    override fun initViews(view: View) {
        // The view model is keyed to the activity, so this panel shares its state with the
        // activity and with the other side panels that fetch it the same way.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[LiveSessionViewModel::class.java]
        val list = view.findViewById<LinearLayout>(R.id.llChatMessages)
        val input = view.findViewById<EditText>(R.id.etChatMessage)
        val send = view.findViewById<View>(R.id.btnSendChat)
        viewModel.chatMessagesData().observe(viewLifecycleOwner) { messages ->
            list.removeAllViews()
            // Every update clears the list and adds one plain TextView per message. For example,
            // three messages give three rows, each reading "name: message".
            messages.forEach { list.addView(TextView(requireContext()).apply { text = "${it.user.name}: ${it.message}" }) }
        }
        // The emitted metadata itself is unused. Any metadata change only triggers a fresh read of
        // isChatEnabled, which drives both the input and the send button.
        viewModel.metaData().observe(viewLifecycleOwner) {
            input.isEnabled = viewModel.isChatEnabled()
            send.isEnabled = viewModel.isChatEnabled()
        }
        send.setOnClickListener {
            // Because the text is trimmed, input of only spaces sends nothing and stays in the
            // field.
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                viewModel.sendChatMessage(text)
                // The field is cleared only after the text has gone to the view model.
                input.text.clear()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        SessionManager.getInstance().onChatOpened()
    }

    override fun onPause() {
        // The unread count is reset before super.onPause runs.
        SessionManager.getInstance().resetUnreadCount()
        super.onPause()
    }
}
