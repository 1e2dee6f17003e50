/*
 * Carries one notification record between screens as a Parcelable. The parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, so the two must change together.
 * CREATOR rebuilds each instance through that constructor.
 */
package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable

/** A notification the tutor sent or scheduled, as the server lists it; times are "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". */
class NotificationData() : Parcelable {
    var _id: String? = null
    var type: String? = null
    var message: String? = null
    var notificationDate: String? = null
    var iconUrl: String? = null
    var imageUrl: String? = null
    var imageName: String? = null
    var tutorName: String? = null
    var createdAt: String? = null
    var recipients: String? = null
    var sendSMS: Int? = null
    var deeplinkForEdit: String? = null
    var scheduledAt: String? = null

    constructor(parcel: Parcel) : this() {
        _id = parcel.readString()
        type = parcel.readString()
        message = parcel.readString()
        notificationDate = parcel.readString()
        iconUrl = parcel.readString()
        imageUrl = parcel.readString()
        imageName = parcel.readString()
        tutorName = parcel.readString()
        createdAt = parcel.readString()
        recipients = parcel.readString()
        // sendSMS is a nullable Int, so it goes through readValue and writeValue, which keep null
        // apart from 0; a plain readInt would turn an unset value into 0.
        sendSMS = parcel.readValue(Int::class.java.classLoader) as Int?
        deeplinkForEdit = parcel.readString()
        scheduledAt = parcel.readString()
    }

    /**
     * Writes the thirteen fields in declaration order. Strings go through writeString, which also
     * carries null. A new field must be written and read at the same position on both sides.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(_id)
        out.writeString(type)
        out.writeString(message)
        out.writeString(notificationDate)
        out.writeString(iconUrl)
        out.writeString(imageUrl)
        out.writeString(imageName)
        out.writeString(tutorName)
        out.writeString(createdAt)
        out.writeString(recipients)
        out.writeValue(sendSMS)
        out.writeString(deeplinkForEdit)
        out.writeString(scheduledAt)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NotificationData> {
        override fun createFromParcel(parcel: Parcel) = NotificationData(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NotificationData>(size)
    }
}
