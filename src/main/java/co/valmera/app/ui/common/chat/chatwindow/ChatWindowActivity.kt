package co.valmera.app.ui.common.chat.chatwindow

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** A chat conversation (plain: its title; the homework screen opens it with the batch owner as `Participant_Parcel`). */
class ChatWindowActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.chat_window_title)
    }
}
