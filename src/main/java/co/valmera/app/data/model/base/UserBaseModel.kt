/*
 * Carries a signed-in user's profile fields, filled by Gson or rebuilt from a Parcel that
 * writeToParcel filled in the same order. name and mobile are non-null, so a null in the parcel
 * comes back as an empty string.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/** A signed-in user as the server sends it; [type] is an AppConstants.UserRole value. */
class UserBaseModel() : Parcelable {
    var id: Int = 0
    var name: String = ""
    var mobile: String = ""
    var email: String? = null
    /**
     * This is a nullable Int, so it is parcelled with writeValue and readValue, which keep null
     * distinct from 0; writeInt could not carry a null.
     */
    var type: Int? = null
    var imageUrl: String? = null
    var bio: String? = null
    var isSubAdmin: Int? = null
    var signedUp: Int = 0

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString().orEmpty()
        mobile = parcel.readString().orEmpty()
        email = parcel.readString()
        type = parcel.readValue(Int::class.java.classLoader) as Int?
        imageUrl = parcel.readString()
        bio = parcel.readString()
        // Uses the same boxed read as type, so a sub-admin flag the server left out stays null
        // rather than becoming 0.
        isSubAdmin = parcel.readValue(Int::class.java.classLoader) as Int?
        signedUp = parcel.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
        out.writeString(mobile)
        out.writeString(email)
        out.writeValue(type)
        out.writeString(imageUrl)
        out.writeString(bio)
        out.writeValue(isSubAdmin)
        out.writeInt(signedUp)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserBaseModel> {
        override fun createFromParcel(parcel: Parcel) = UserBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<UserBaseModel>(size)
    }
}
