package co.valmera.app.ui.common.notifications.landing

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.NameId

/** The screen a notification opens (`name`, `value`) with its chosen params; sent as JSON in deeplinkForEdit. */
class LandingModel() : Parcelable {
    var name: String? = null
    var value: String? = null
    var paramOne: NameId? = null
    var paramTwo: NameId? = null

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        value = parcel.readString()
        paramOne = parcel.readParcelable(NameId::class.java.classLoader)
        paramTwo = parcel.readParcelable(NameId::class.java.classLoader)
    }

    fun getScreenName(): String? = name

    /** The most specific param chosen: param two, else param one. */
    fun getSelectedItem(): NameId? = paramTwo ?: paramOne

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(value)
        out.writeParcelable(paramOne, flags)
        out.writeParcelable(paramTwo, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LandingModel> {
        override fun createFromParcel(parcel: Parcel) = LandingModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<LandingModel>(size)
    }
}
