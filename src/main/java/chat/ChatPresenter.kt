package chat

import co.valmera.app.data.model.base.UserBaseModel

/** The group chat screen's presenter: participants (paged, searched), a new group, its name, members and replies. */
interface ChatPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchParticipants(refresh: Boolean, conversationId: String, query: String)
    fun setLoading(loading: Boolean)
    fun isLoading(): Boolean
    fun canLoadMore(): Boolean
    fun createGroup(type: Int, name: String, userIds: ArrayList<Int>)
    fun updateGroupName(conversationId: String, name: String)
    fun removeParticipant(conversationId: String, userId: Int)
    fun updateReplyPermission(conversationId: String, userId: Int, permission: Int)
    fun canOpenOwnProfile(): Boolean
    fun canOpenParticipantProfile(): Boolean
    fun getCurrentUser(): UserBaseModel
}
