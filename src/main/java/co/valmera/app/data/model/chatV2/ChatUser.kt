package co.valmera.app.data.model.chatV2

import java.io.Serializable

/** A member of a chat: the user, their type (1 student, 3 faculty) and what they may do in it. */
class ChatUser : Serializable {
    private var userId: Int = 0
    private var userType: Int = 0
    var name: String? = null
    private var permissions: Permissions? = null

    fun getUserId(): Int = userId
    fun getUserType(): Int = userType
    fun getPermissions(): Permissions? = permissions

    /** canReply and isAdmin are flags (1 yes, 0 no). */
    class Permissions : Serializable {
        private var canReply: Int = 0
        private var isAdmin: Int = 0

        fun getCanReply(): Int = canReply
        fun isAdmin(): Int = isAdmin
    }
}
