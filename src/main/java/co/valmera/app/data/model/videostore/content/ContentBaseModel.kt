package co.valmera.app.data.model.videostore.content

import android.os.Parcel
import android.os.Parcelable

/** A piece of course content (a video) as the players receive it. */
class ContentBaseModel() : Parcelable {
    var id: Int? = null
    var host: String? = null
    var url: String? = null
    var watermarkUrl: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as Int?
        host = parcel.readString()
        url = parcel.readString()
        watermarkUrl = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(id)
        out.writeString(host)
        out.writeString(url)
        out.writeString(watermarkUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ContentBaseModel> {
        override fun createFromParcel(parcel: Parcel) = ContentBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ContentBaseModel>(size)
    }
}
