/*
 * Holds one shipment address that is serialized to JSON through Gson using the @SerializedName
 * keys and passed between Android components as a Parcelable. writeToParcel writes the six strings
 * and then each nullable Int as a presence flag followed by its value. ParcelCreator reads the
 * fields back in the same order, so any change to the field list or write order must be mirrored
 * in both places.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AddShipmentAddressModel(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("address1")
    var address1: String? = null,
    @SerializedName("address2")
    var address2: String? = null,
    @SerializedName("landmark")
    var landmark: String? = null,
    @SerializedName("city")
    var city: String? = null,
    @SerializedName("state")
    var state: String? = null,
    @SerializedName("pinCode")
    var pincode: Int? = -1,
    @SerializedName("mobile")
    var mobileNumber: String? = null,
    @SerializedName("isDefault")
    var isDefault: Int? = -1
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(address1)
        out.writeString(address2)
        out.writeString(landmark)
        out.writeString(city)
        out.writeString(state)
        // pincode and isDefault default to -1, not null, so a default-built object writes flag 1
        // followed by -1; only an explicit null writes a single 0 with no value after it.
        if (pincode == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(pincode!!)
        }
        out.writeString(mobileNumber)
        if (isDefault == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(isDefault!!)
        }
    }

    class ParcelCreator : Parcelable.Creator<AddShipmentAddressModel> {
        /**
         * Arguments are evaluated left to right, so this matches the write order; each `if` reads
         * the flag first and reads the value only when the flag is nonzero, e.g. a parcel holding
         * 1 then 42 gives 42, while a lone 0 gives null.
         */
        override fun createFromParcel(parcel: Parcel) = AddShipmentAddressModel(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
        )

        override fun newArray(size: Int) = arrayOfNulls<AddShipmentAddressModel>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddShipmentAddressModel> = ParcelCreator()
    }
}
