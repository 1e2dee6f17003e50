/*
 * Passes a fee-structure template, with its instalments and batches, between screens as a
 * Parcelable. writeTypedList writes the nested lists, and createTypedArrayList rebuilds them from
 * each element's CREATOR. For that to work, StructureInstalment and BatchBaseModel must stay
 * Parcelable.
 */
package co.valmera.app.data.model.payments.structure

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.BatchBaseModel

/** A fee-structure template: fee, tax type (AppConstants.TaxType), instalments, batches, EzCredit opt-in. Id 0 until saved. */
class FeeStructure() : Parcelable {
    var id: Int = 0
    var name: String? = null
    var amount: Double = 0.0
    var instalments: ArrayList<StructureInstalment>? = null
    var paymentType: Int? = null
    var taxType: Int = 0
    var autoStructure: Int = 0
    var batchIds: ArrayList<BatchBaseModel>? = null
    var ezEMIAllowed: Int? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        amount = parcel.readDouble()
        // A null list is written as a length of -1 and read back as null. So an unset instalments
        // or batchIds list comes back null, not empty.
        instalments = parcel.createTypedArrayList(StructureInstalment.CREATOR)
        // paymentType and ezEMIAllowed are nullable, so they use readValue and writeValue rather
        // than the Int calls.
        paymentType = parcel.readValue(Int::class.java.classLoader) as Int?
        taxType = parcel.readInt()
        autoStructure = parcel.readInt()
        batchIds = parcel.createTypedArrayList(BatchBaseModel.CREATOR)
        ezEMIAllowed = parcel.readValue(Int::class.java.classLoader) as Int?
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
        out.writeDouble(amount)
        out.writeTypedList(instalments)
        out.writeValue(paymentType)
        out.writeInt(taxType)
        out.writeInt(autoStructure)
        out.writeTypedList(batchIds)
        out.writeValue(ezEMIAllowed)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FeeStructure> {
        override fun createFromParcel(parcel: Parcel) = FeeStructure(parcel)
        override fun newArray(size: Int) = arrayOfNulls<FeeStructure>(size)
    }
}
