/*
 * Holds one poster and passes it between screens as a Parcelable. writeToParcel writes the id and
 * then the eleven texts in a fixed order. The Parcel constructor reads them in the same order, and
 * CREATOR rebuilds the poster on the other side.
 */
package co.valmera.app.data.model.grow.posters

import android.os.Parcel
import android.os.Parcelable

/** A marketing poster as the server sends it; [type] picks the template (TEMP_WITH_LOGO, TEMP_WITHOUT_LOGO, else tips). */
class PosterItemModel() : Parcelable {
    var id: Int = 0
    var type: String? = null
    var heading: String? = null
    var title1: String? = null
    var title2: String? = null
    var title3: String? = null
    var tip_1: String? = null
    var tip_2: String? = null
    var tip_3: String? = null
    var tip_4: String? = null
    var app_icon: String? = null
    var bgImage: String? = null

    /**
     * The reads mirror writeToParcel: the id first, then type through bgImage. A read moved out of
     * place shifts every text after it.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        type = parcel.readString()
        heading = parcel.readString()
        title1 = parcel.readString()
        title2 = parcel.readString()
        title3 = parcel.readString()
        tip_1 = parcel.readString()
        tip_2 = parcel.readString()
        tip_3 = parcel.readString()
        tip_4 = parcel.readString()
        app_icon = parcel.readString()
        bgImage = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        // The list order must match the constructor's reads. Swapping two entries would silently
        // swap their texts on the receiving side.
        listOf(type, heading, title1, title2, title3, tip_1, tip_2, tip_3, tip_4, app_icon, bgImage).forEach { out.writeString(it) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PosterItemModel> {
        override fun createFromParcel(parcel: Parcel) = PosterItemModel(parcel)
        override fun newArray(size: Int): Array<PosterItemModel?> = arrayOfNulls(size)
    }
}
