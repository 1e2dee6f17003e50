/*
 * Carries a template between screens as a Parcelable. Its five nullable strings are written by
 * writeToParcel and read by the Parcel constructor in the same fixed order.
 */
package co.valmera.app.data.model.grow.videos

import android.os.Parcel
import android.os.Parcelable

/** A marketing video template; [templateFormScreen] "courseScreen"/"batchScreen" asks for a course/batch before its form. */
class VideoTemplate() : Parcelable {
    var templateId: String? = null
    var title: String? = null
    var previewURL: String? = null
    var templateFormScreen: String? = null
    var categoryType: String? = null

    /**
     * The reads follow the written order: templateId, title, previewURL, templateFormScreen,
     * categoryType.
     */
    constructor(parcel: Parcel) : this() {
        templateId = parcel.readString()
        title = parcel.readString()
        previewURL = parcel.readString()
        templateFormScreen = parcel.readString()
        categoryType = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The constructor reads by position, so this list and its reads must change together.
        listOf(templateId, title, previewURL, templateFormScreen, categoryType).forEach { out.writeString(it) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<VideoTemplate> {
        override fun createFromParcel(parcel: Parcel) = VideoTemplate(parcel)
        override fun newArray(size: Int) = arrayOfNulls<VideoTemplate>(size)
    }
}
