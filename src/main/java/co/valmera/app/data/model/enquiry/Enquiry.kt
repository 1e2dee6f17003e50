/*
 * Holds one enquiry and carries it between screens as a Parcelable. writeToParcel packs the id,
 * then the eleven texts as one string array, then the selection flag as 1 or 0. The Parcel
 * constructor reads them back in that same order, and CREATOR is what Android uses to rebuild the
 * object.
 */
package co.valmera.app.data.model.enquiry

import android.os.Parcel
import android.os.Parcelable

/** One enquiry (lead) of the tutor, as the server sends it; passed between the enquiry screens. */
class Enquiry() : Parcelable {
    var id: Int = 0
    var name: String? = null
    var subject: String? = null
    var source: String? = null
    var mobile: String? = null
    var status: String? = null
    var assignedLeadName: String? = null
    var notes: String? = null
    var isSelected: Boolean = false
    var recentFollowUpStatus: String? = null
    var recentFollowUpType: String? = null
    var recentFollowUpTime: String? = null
    var batchData: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        // The size must equal the eleven texts written, because readStringArray throws when the
        // lengths differ. A new text field means growing this size and the written array together.
        val texts = arrayOfNulls<String>(11)
        parcel.readStringArray(texts)
        // Indexes follow the order of the array in writeToParcel, from name at 0 to batchData at
        // 10.
        name = texts[0]; subject = texts[1]; source = texts[2]; mobile = texts[3]; status = texts[4]
        assignedLeadName = texts[5]; notes = texts[6]; recentFollowUpStatus = texts[7]; recentFollowUpType = texts[8]
        recentFollowUpTime = texts[9]; batchData = texts[10]
        // The flag is read last because it is written last; 1 gives true and any other value
        // false.
        isSelected = parcel.readInt() == 1
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        // This order fixes the indexes the Parcel constructor reads.
        out.writeStringArray(arrayOf(name, subject, source, mobile, status, assignedLeadName, notes,
            recentFollowUpStatus, recentFollowUpType, recentFollowUpTime, batchData))
        out.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Enquiry> {
        override fun createFromParcel(parcel: Parcel) = Enquiry(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Enquiry>(size)
    }
}
