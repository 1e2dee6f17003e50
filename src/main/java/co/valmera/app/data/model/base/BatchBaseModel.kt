package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/** A batch as it is picked and passed between screens. */
open class BatchBaseModel() : Parcelable {
    var batchId: Int = 0

    constructor(parcel: Parcel) : this() {
        batchId = parcel.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(batchId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BatchBaseModel> {
        override fun createFromParcel(parcel: Parcel) = BatchBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchBaseModel>(size)
    }
}
