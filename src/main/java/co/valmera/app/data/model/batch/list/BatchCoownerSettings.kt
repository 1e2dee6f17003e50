package co.valmera.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable

/** What the batch owner lets a co-owner do (AppConstants.TriState values). */
class BatchCoownerSettings() : Parcelable {
    var announcementPermission: Int = 0

    constructor(parcel: Parcel) : this() {
        announcementPermission = parcel.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(announcementPermission)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BatchCoownerSettings> {
        override fun createFromParcel(parcel: Parcel) = BatchCoownerSettings(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchCoownerSettings>(size)
    }
}
