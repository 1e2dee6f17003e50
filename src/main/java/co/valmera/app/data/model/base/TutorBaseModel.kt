/*
 * Parcels a tutor's id and name, written and read in that order, so the tutor can be handed to an
 * enquiry screen as an extra.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/** The tutor an enquiry screen acts for (passed along, its fields not read). */
class TutorBaseModel() : Parcelable {
    var id: Int = 0
    var name: String? = null

    /**
     * Must read id before name, mirroring writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TutorBaseModel> {
        override fun createFromParcel(parcel: Parcel) = TutorBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TutorBaseModel>(size)
    }
}
