package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/** A named item with an id (a tag, a subject); [isSelected] marks it chosen in a picker. */
class NameId() : Parcelable {
    var id: Int = 0
    var name: String? = null
    var isSelected: Boolean = false

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        isSelected = parcel.readInt() == 1
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
        out.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NameId> {
        override fun createFromParcel(parcel: Parcel) = NameId(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NameId>(size)
    }
}
