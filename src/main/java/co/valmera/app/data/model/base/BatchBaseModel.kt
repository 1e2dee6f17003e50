/*
 * Holds a batch's fields as mutable properties with defaults, so Gson can fill them after the
 * no-argument constructor runs. writeToParcel and the Parcel constructor walk the same seven
 * fields in one fixed order, and the subclass BatchList rebuilds itself from that same stream.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/** A batch as the batch screens receive it (Gson; passed as a Parcelable extra). */
open class BatchBaseModel() : Parcelable {
    var batchId: Int = 0
    var name: String = ""
    var batchCode: String? = null
    var createdDate: String? = null
    var ownerId: Int = 0
    var ownerPremiumStatus: Int = 0
    /**
     * Gives the setter the JVM name setIsSelected, so Java callers call setIsSelected instead of
     * the default setSelected.
     */
    @set:JvmName("setIsSelected")
    var isSelected: Boolean = false

    /**
     * Reads in exactly the order writeToParcel writes. The boolean travels as an int, 1 for true,
     * and a null name comes back as an empty string.
     */
    constructor(parcel: Parcel) : this() {
        batchId = parcel.readInt()
        name = parcel.readString() ?: ""
        batchCode = parcel.readString()
        createdDate = parcel.readString()
        ownerId = parcel.readInt()
        ownerPremiumStatus = parcel.readInt()
        isSelected = parcel.readInt() == 1
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(batchId)
        out.writeString(name)
        out.writeString(batchCode)
        out.writeString(createdDate)
        out.writeInt(ownerId)
        out.writeInt(ownerPremiumStatus)
        out.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BatchBaseModel> {
        override fun createFromParcel(parcel: Parcel) = BatchBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchBaseModel>(size)
    }
}
