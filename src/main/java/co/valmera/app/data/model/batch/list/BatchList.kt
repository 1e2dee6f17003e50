package co.valmera.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.BatchBaseModel

/** A batch as listed for its tutor; the study material screen reads it as its batch. */
class BatchList() : BatchBaseModel() {

    constructor(parcel: Parcel) : this() {
        val base = BatchBaseModel(parcel)
        batchId = base.batchId
        name = base.name
        batchCode = base.batchCode
        createdDate = base.createdDate
        ownerId = base.ownerId
        ownerPremiumStatus = base.ownerPremiumStatus
        isSelected = base.isSelected
    }

    companion object CREATOR : Parcelable.Creator<BatchList> {
        override fun createFromParcel(parcel: Parcel) = BatchList(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchList>(size)
    }
}
