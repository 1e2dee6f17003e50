package co.valmera.app.ui.common.chat.chatwindow

import base.OnlinePayView

/** The chat window as its presenter sees it: the committed [ChatWindowView] contract and the sent-message callback. */
interface ChatWindowMvpView : ChatWindowView<OnlinePayView> {
    /** The typed message reached the conversation. */
    fun onMessageSent()
}
