/*
 * Carries a student's id, name, picture, sign-up flag and mobile number. It is built by Gson, from
 * a contact, or from a Parcel that writeToParcel filled in the same field order.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.contact.ContactModel

/** A student as listed under a parent or a batch. */
class StudentBaseModel() : Parcelable {
    var studentId: Int = 0
    var name: String? = null
    var imageUrl: String? = null
    var signedUp: Int = 0
    var mobile: String? = null

    /** A student made from a contact just added: its name and mobile. */
    constructor(contact: ContactModel) : this() {
        name = contact.name
        mobile = contact.mobile
    }

    /**
     * The order must match writeToParcel: id, name, image, signedUp and then mobile, with ints and
     * strings interleaved.
     */
    constructor(parcel: Parcel) : this() {
        studentId = parcel.readInt()
        name = parcel.readString()
        imageUrl = parcel.readString()
        signedUp = parcel.readInt()
        mobile = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(studentId)
        out.writeString(name)
        out.writeString(imageUrl)
        out.writeInt(signedUp)
        out.writeString(mobile)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StudentBaseModel> {
        override fun createFromParcel(parcel: Parcel) = StudentBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StudentBaseModel>(size)
    }
}
