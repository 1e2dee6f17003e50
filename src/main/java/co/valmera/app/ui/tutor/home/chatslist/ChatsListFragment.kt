package co.valmera.app.ui.tutor.home.chatslist

import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.ui.common.EmptyViewFragment

/** The chats page of the home. */
class ChatsListFragment : EmptyViewFragment() {

    interface ChatsListListener {
        fun isChatsTabSelected(): Boolean = true
    }

    /** The page became the selected tab. */
    fun onTabSelected() = loadData()

    fun refreshChats() = loadData()

    /** Told when the home moves to another page; this page keeps nothing page-bound yet. */
    fun onPageChanged() {}

    companion object {
        fun newInstance(message: DbMessage?): ChatsListFragment = ChatsListFragment()

        /** The group chats of one type (StudentGroupsActivity: student groups, type 2). */
        fun newInstance(isGroupsOnly: Boolean, type: Int): ChatsListFragment = ChatsListFragment()
    }
}
