/*
 * Gson maps the JSON names pinCode and mobile onto pincode and mobileNumber. writeToParcel writes
 * the fields in constructor order, and CREATOR reads them back in the same order into the
 * positional constructor, so the two must stay aligned.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A saved shipping address (Gson, Parcelable in the same field order as [AddShipmentAddressModel] after the id). */
class ShipmentAddressModel(
    var id: Int = -1,
    var name: String? = null,
    var address1: String? = null,
    var address2: String? = null,
    var landmark: String? = null,
    var city: String? = null,
    var state: String? = null,
    @SerializedName("pinCode")
    var pincode: Int? = null,
    @SerializedName("mobile")
    var mobileNumber: String? = null,
    var isDefault: Int? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
        out.writeString(address1)
        out.writeString(address2)
        out.writeString(landmark)
        out.writeString(city)
        out.writeString(state)
        // writeValue instead of writeInt so a null pincode or isDefault survives the trip;
        // readValue returns Integer or null.
        out.writeValue(pincode)
        out.writeString(mobileNumber)
        out.writeValue(isDefault)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShipmentAddressModel> {
            // Reads in exactly the order writeToParcel writes: id, six strings, pincode, mobile,
            // isDefault.
            override fun createFromParcel(parcel: Parcel) = ShipmentAddressModel(
                parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readString(), parcel.readValue(Int::class.java.classLoader) as Int?
            )

            override fun newArray(size: Int) = arrayOfNulls<ShipmentAddressModel>(size)
        }
    }
}
