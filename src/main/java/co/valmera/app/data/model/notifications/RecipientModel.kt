package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable

/** A batch or course a notification can be sent to (`value` is its id), as the server lists it. */
class RecipientModel() : Parcelable {
    var value: Int = 0
    var name: String? = null
    var type: String? = null
    var isSelected: Boolean = false

    constructor(parcel: Parcel) : this() {
        value = parcel.readInt()
        name = parcel.readString()
        type = parcel.readString()
        isSelected = parcel.readInt() == 1
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(value)
        out.writeString(name)
        out.writeString(type)
        out.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RecipientModel> {
        override fun createFromParcel(parcel: Parcel) = RecipientModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<RecipientModel>(size)
    }
}
