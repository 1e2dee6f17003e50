/*
 * Parcels one instalment of a fee structure, so that FeeStructure can carry its instalment list
 * through createTypedArrayList.
 */
package co.valmera.app.data.model.payments.structure

import android.os.Parcel
import android.os.Parcelable

/** One instalment of a fee structure: its amount, due [triggerValue] units after its trigger (AppConstants.TriggerType). */
class StructureInstalment() : Parcelable {
    var amount: Int = 0
    var trigger: String? = null
    var triggerValue: Int = 0

    constructor(parcel: Parcel) : this() {
        amount = parcel.readInt()
        trigger = parcel.readString()
        triggerValue = parcel.readInt()
    }

    /**
     * Writes amount, trigger and triggerValue in the order the parcel constructor reads them. A
     * new field needs both sides changed at the same position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(amount)
        out.writeString(trigger)
        out.writeInt(triggerValue)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StructureInstalment> {
        override fun createFromParcel(parcel: Parcel) = StructureInstalment(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StructureInstalment>(size)
    }
}
