/*
 * Exposes a conversation's name and permission flags through getters only, and parcels them as
 * follows: the name, then a presence marker of 0 or 1, then the two permission ints only when the
 * marker is 1. This way a null permissions object is still null after the round trip.
 */
package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable

/** A chat conversation: its name and what the signed-in user may do in it (flags, 1 yes). */
class Conversation() : Parcelable {
    private var conversationName: String? = null
    private var permissions: Permissions? = null

    fun getConversationName(): String? = conversationName
    fun getPermissions(): Permissions? = permissions

    class Permissions {
        private var canDeleteMembers: Int = 0
        private var canTurnOffReply: Int = 0

        fun getCanDeleteMembers(): Int = canDeleteMembers
        fun getCanTurnOffReply(): Int = canTurnOffReply

        /**
         * Lets the Parcel constructor fill the private fields in one call, and returns the same
         * object so it can be assigned directly.
         */
        internal fun set(canDelete: Int, canTurnOff: Int) = apply { canDeleteMembers = canDelete; canTurnOffReply = canTurnOff }
    }

    constructor(parcel: Parcel) : this() {
        conversationName = parcel.readString()
        // Kotlin evaluates arguments left to right, so the first int read becomes
        // canDeleteMembers, which matches the write order.
        if (parcel.readInt() == 1) permissions = Permissions().set(parcel.readInt(), parcel.readInt())
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(conversationName)
        out.writeInt(if (permissions == null) 0 else 1)
        permissions?.let { out.writeInt(it.getCanDeleteMembers()); out.writeInt(it.getCanTurnOffReply()) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Conversation> {
        override fun createFromParcel(parcel: Parcel) = Conversation(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Conversation>(size)
    }
}
