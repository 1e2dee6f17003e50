/*
 * Holds one notice and passes it between screens as a Parcelable. writeToParcel writes the scalar
 * fields and then the attachments as a typed list. The Parcel constructor reads the scalar fields
 * in the same order and then fills attachments with Attachment.CREATOR.
 */
package co.valmera.app.data.model.notices.history

import android.os.Parcel
import android.os.Parcelable

/** One announcement (notice) of a batch or an online course. */
class NoticeHistoryItem() : Parcelable {
    var id: Int = 0
    var description: String? = null
    var time: String? = null
    var tutorName: String? = null
    var createdByUser: Int = 0
    /**
     * The JVM name makes Java call getIsEditable(); the flag is an Int, not a Boolean.
     */
    @get:JvmName("getIsEditable")
    var isEditable: Int = 0
    /**
     * Starts empty rather than null, so readTypedList has a list to fill and readers can loop
     * without a null check.
     */
    var attachments: ArrayList<Attachment> = ArrayList()

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        description = parcel.readString()
        time = parcel.readString()
        tutorName = parcel.readString()
        createdByUser = parcel.readInt()
        isEditable = parcel.readInt()
        // Comes last to match writeTypedList at the end of writeToParcel.
        parcel.readTypedList(attachments, Attachment.CREATOR)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(description)
        out.writeString(time)
        out.writeString(tutorName)
        out.writeInt(createdByUser)
        out.writeInt(isEditable)
        out.writeTypedList(attachments)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NoticeHistoryItem> {
        override fun createFromParcel(parcel: Parcel) = NoticeHistoryItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NoticeHistoryItem>(size)
    }
}
