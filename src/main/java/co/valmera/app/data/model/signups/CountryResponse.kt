/*
 * Parcels a country of the sign-up picker, including its header flag, in a fixed field order
 * shared by the parcel constructor and writeToParcel.
 */
package co.valmera.app.data.model.signups

import android.os.Parcel
import android.os.Parcelable

/** A country of the sign-up picker; [countryISO] is the dial code, [courtryCode] the ISO code. */
class CountryResponse() : Parcelable {
    var countryname: String? = null
    var header: Boolean = false
    var countryISO: String? = null
    var courtryCode: String? = null

    constructor(parcel: Parcel) : this() {
        countryname = parcel.readString()
        // header is parcelled as an Int, 1 for true and 0 for false; the read treats only 1 as
        // true.
        header = parcel.readInt() == 1
        countryISO = parcel.readString()
        courtryCode = parcel.readString()
    }

    /**
     * The write order must match the reads in the parcel constructor, or values land in the wrong
     * properties.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(countryname)
        out.writeInt(if (header) 1 else 0)
        out.writeString(countryISO)
        out.writeString(courtryCode)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CountryResponse> {
        override fun createFromParcel(parcel: Parcel) = CountryResponse(parcel)
        override fun newArray(size: Int) = arrayOfNulls<CountryResponse>(size)
    }
}
