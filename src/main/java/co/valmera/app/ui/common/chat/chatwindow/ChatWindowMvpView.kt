package co.valmera.app.ui.common.chat.chatwindow

/** The chat window as its presenter sees it. */
interface ChatWindowMvpView {
    /** The typed message reached the conversation. */
    fun onMessageSent()
}
