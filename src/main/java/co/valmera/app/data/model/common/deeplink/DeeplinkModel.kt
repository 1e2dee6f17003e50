/*
 * Names a screen, up to five string parameters and a source. It is filled by Gson and passed
 * between screens as a Parcelable. All seven fields are nullable strings written and read in the
 * same order, so a null field stays null.
 */
package co.valmera.app.data.model.common.deeplink

import android.os.Parcel
import android.os.Parcelable

/** A screen to open by name ([screen]) with up to five parameters; parsed by Gson and passed as a Parcelable extra. */
class DeeplinkModel() : Parcelable {
    var screen: String? = null
    var paramOne: String? = null
    var paramTwo: String? = null
    var paramThree: String? = null
    var paramFour: String? = null
    var paramFive: String? = null
    var paramSource: String? = null

    /**
     * The order must mirror writeToParcel exactly. Every field is a string, so a misordered read
     * would not fail; it would silently move values between parameters.
     */
    constructor(parcel: Parcel) : this() {
        screen = parcel.readString()
        paramOne = parcel.readString()
        paramTwo = parcel.readString()
        paramThree = parcel.readString()
        paramFour = parcel.readString()
        paramFive = parcel.readString()
        paramSource = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(screen)
        out.writeString(paramOne)
        out.writeString(paramTwo)
        out.writeString(paramThree)
        out.writeString(paramFour)
        out.writeString(paramFive)
        out.writeString(paramSource)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DeeplinkModel> {
        override fun createFromParcel(parcel: Parcel) = DeeplinkModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<DeeplinkModel>(size)
    }
}
