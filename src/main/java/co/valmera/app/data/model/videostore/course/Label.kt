/*
 * Holds a content emblem's icon and texts. The fields are private with getters only, so outside
 * code can read them but not set them. They are filled by Gson or by the parcel constructor, and
 * ContentBaseModel carries a Label through readParcelable.
 */
package co.valmera.app.data.model.videostore.course

import android.os.Parcel
import android.os.Parcelable

/** The emblem of a course content: an icon and the texts shown with it (Gson). */
class Label() : Parcelable {
    private var iconUrl: String? = null
    private var header: String? = null
    private var subHeader: String? = null
    private var subText: String? = null

    fun getIconUrl(): String? = iconUrl

    fun getHeader(): String? = header

    fun getSubHeader(): String? = subHeader

    fun getSubText(): String? = subText

    /**
     * Reads the four strings in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        iconUrl = parcel.readString()
        header = parcel.readString()
        subHeader = parcel.readString()
        subText = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(iconUrl)
        out.writeString(header)
        out.writeString(subHeader)
        out.writeString(subText)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Label> {
        override fun createFromParcel(parcel: Parcel) = Label(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Label>(size)
    }
}
