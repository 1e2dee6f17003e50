/*
 * Callbacks the group chat presenter uses: a page of participants with a flag saying whether it
 * replaces the list, and confirmations of group changes.
 */
package chat

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel

interface ChatView {
    fun onParticipantsFetched(data: ParticipantsResponseModel, reset: Boolean, filtered: ArrayList<ChatUser>)
    fun onParticipantsUpdated()
    fun onGroupNameUpdated(name: String)
    fun onGroupCreated(conversationId: String)
}
