/*
 * Parcels a chat participant's user id and conversation id, so a chat screen can receive them as
 * an extra.
 */
package co.valmera.app.data.model.chat

import android.os.Parcel
import android.os.Parcelable

/** The other side of a chat: the user and the conversation with them. */
class DbParticipant() : Parcelable {
    var userId: Int? = null
    var conversationId: String? = null

    constructor(parcel: Parcel) : this() {
        // userId is nullable, so it travels through writeValue and readValue; a missing id comes
        // back null, not 0.
        userId = parcel.readValue(Int::class.java.classLoader) as Int?
        conversationId = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(userId)
        out.writeString(conversationId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DbParticipant> {
        override fun createFromParcel(parcel: Parcel) = DbParticipant(parcel)
        override fun newArray(size: Int) = arrayOfNulls<DbParticipant>(size)
    }
}
