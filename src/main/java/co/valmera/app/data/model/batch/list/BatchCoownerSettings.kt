/*
 * Holds three permission flags for a batch co-owner. They are parcelled as three ints in this
 * order: announcement, resource management, then test. The Parcel constructor reads them back in
 * that same order.
 */
package co.valmera.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable

/** What a batch's co-owner may do (AppConstants.TriState flags). */
class BatchCoownerSettings() : Parcelable {
    var announcementPermission: Int = 0
    var resourceManagementPermission: Int = 0
    var testPermission: Int = 0

    /**
     * Swapping two of these reads would silently give one permission another's value, because all
     * three are plain ints.
     */
    constructor(parcel: Parcel) : this() {
        announcementPermission = parcel.readInt()
        resourceManagementPermission = parcel.readInt()
        testPermission = parcel.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(announcementPermission)
        out.writeInt(resourceManagementPermission)
        out.writeInt(testPermission)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BatchCoownerSettings> {
        override fun createFromParcel(parcel: Parcel) = BatchCoownerSettings(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchCoownerSettings>(size)
    }
}
