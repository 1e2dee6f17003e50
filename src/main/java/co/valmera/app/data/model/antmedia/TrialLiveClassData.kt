package co.valmera.app.data.model.antmedia

import android.os.Parcel
import android.os.Parcelable

/** A trial live class opened from an app link: its link and id, carried through login as an extra. */
class TrialLiveClassData(val otherLink: String, val id: String) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString().orEmpty(), parcel.readString().orEmpty())

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(otherLink)
        out.writeString(id)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TrialLiveClassData> {
        override fun createFromParcel(parcel: Parcel) = TrialLiveClassData(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TrialLiveClassData>(size)
    }
}
