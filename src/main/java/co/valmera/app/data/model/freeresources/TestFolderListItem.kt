/*
 * Free tests list item passed as a Parcelable. Strings go through writeString, and the nullable
 * numbers go through writeValue, which records the type and keeps null distinct from a number. The
 * Parcel constructor must read the seven fields in exactly the order writeToParcel writes them.
 */
package co.valmera.app.data.model.freeresources

import android.os.Parcel
import android.os.Parcelable

/**
 * A folder or a test among the free tests (Gson). [noOfAttempts] -1 is unlimited; [typeOfTest] is an
 * AppConstants.TestSource value; times are epoch milliseconds.
 */
class TestFolderListItem() : Parcelable {
    var id: String? = null
    var name: String? = null
    var type: String? = null
    var typeOfTest: Int? = null
    var noOfAttempts: Int? = null
    var epochStartTime: Long? = null
    var epochEndTime: Long? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        type = parcel.readString()
        // readValue returns the boxed number or null, as it was written. The cast keeps a missing
        // value null rather than turning it into 0.
        typeOfTest = parcel.readValue(Int::class.java.classLoader) as Int?
        noOfAttempts = parcel.readValue(Int::class.java.classLoader) as Int?
        epochStartTime = parcel.readValue(Long::class.java.classLoader) as Long?
        epochEndTime = parcel.readValue(Long::class.java.classLoader) as Long?
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(type)
        // Here writeValue is used instead of writeInt, so a null typeOfTest survives the trip.
        out.writeValue(typeOfTest)
        out.writeValue(noOfAttempts)
        out.writeValue(epochStartTime)
        out.writeValue(epochEndTime)
    }

    override fun describeContents(): Int = 0

    /**
     * Android calls createFromParcel to rebuild an item and newArray to size arrays of items.
     */
    companion object CREATOR : Parcelable.Creator<TestFolderListItem> {
        override fun createFromParcel(parcel: Parcel) = TestFolderListItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TestFolderListItem>(size)
    }
}
