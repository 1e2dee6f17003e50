/*
 * Carries a saved video between screens as a Parcelable. All five fields are nullable strings,
 * written by writeToParcel and read back by the Parcel constructor in one fixed order.
 */
package co.valmera.app.data.model.grow.videos

import android.os.Parcel
import android.os.Parcelable

/** A video the tutor has saved, as the server holds it; [videoUrl] serves the file itself. */
class MyVideoTemplateModel() : Parcelable {
    var videoId: String? = null
    var videoTitle: String? = null
    var videoUrl: String? = null
    var shareText: String? = null
    var categoryType: String? = null

    /**
     * The reads follow writeToParcel's order: videoId, videoTitle, videoUrl, shareText,
     * categoryType.
     */
    constructor(parcel: Parcel) : this() {
        videoId = parcel.readString()
        videoTitle = parcel.readString()
        videoUrl = parcel.readString()
        shareText = parcel.readString()
        categoryType = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The order of this list is what the constructor reads back. A field added here must be
        // read at the same place there.
        listOf(videoId, videoTitle, videoUrl, shareText, categoryType).forEach { out.writeString(it) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MyVideoTemplateModel> {
        override fun createFromParcel(parcel: Parcel) = MyVideoTemplateModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<MyVideoTemplateModel>(size)
    }
}
