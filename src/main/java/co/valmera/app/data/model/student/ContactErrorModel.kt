package co.valmera.app.data.model.student

import android.os.Parcel
import android.os.Parcelable

/** One contact the server would not add, and why (Gson). */
class ContactErrorModel() : Parcelable {
    var name: String? = null
    var mobile: String? = null
    var email: String? = null
    var message: String? = null

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        mobile = parcel.readString()
        email = parcel.readString()
        message = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(mobile)
        out.writeString(email)
        out.writeString(message)
    }

    override fun describeContents(): Int = 0

    /** The row as the error sheet and list show it: the contact, then why it was not added. */
    override fun toString() = listOfNotNull(name, mobile ?: email).joinToString(", ") + ": " + (message ?: "")

    companion object CREATOR : Parcelable.Creator<ContactErrorModel> {
        override fun createFromParcel(parcel: Parcel) = ContactErrorModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ContactErrorModel>(size)
    }
}
