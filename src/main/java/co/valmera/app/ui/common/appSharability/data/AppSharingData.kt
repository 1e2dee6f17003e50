/*
 * Holds what the app-sharing dialog shows and shares, and carries it between screens as a
 * Parcelable. The parcel constructor must read fields in exactly the order writeToParcel writes
 * them: three strings, then a 0 or 1 flag, then the template's four strings only when the flag is
 * 1. A change to either side needs the same change to the other.
 */
package co.valmera.app.ui.common.appSharability.data

import android.os.Parcel
import android.os.Parcelable

/** What the app-sharing dialog shows and shares, and the event it reports. */
class AppSharingData() : Parcelable {
    private var eventName: String? = null
    private var shareMessage: String? = null
    private var shareKey: String? = null
    private var templateData: TemplateData? = null
    @Transient
    private var analyticsEventData: AnalyticsEventData? = null

    fun getEventName(): String? = eventName
    fun getShareMessage(): String? = shareMessage
    fun setShareMessage(message: String?) {
        shareMessage = message
    }
    /** The key of the shared item's link (the share message is built around it). */
    fun shareKey(): String? = shareKey
    fun templateData(): TemplateData? = templateData
    fun getAnalyticsEventData(): AnalyticsEventData? = analyticsEventData
    fun setAnalyticsEventData(data: AnalyticsEventData) {
        analyticsEventData = data
    }

    class TemplateData {
        var title: String? = null
        var key: String? = null
        var appIconUrl: String? = null
        var orgName: String? = null
    }

    // Parcelable: the analytics event stays behind (it is set by the screen that shows the dialog).
    constructor(parcel: Parcel) : this() {
        eventName = parcel.readString()
        shareMessage = parcel.readString()
        shareKey = parcel.readString()
        // The flag says whether four template strings follow; with 0, templateData stays null and
        // nothing more is read.
        if (parcel.readInt() == 1) templateData = TemplateData().apply {
            title = parcel.readString()
            key = parcel.readString()
            appIconUrl = parcel.readString()
            orgName = parcel.readString()
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(eventName)
        out.writeString(shareMessage)
        out.writeString(shareKey)
        // For example, a null template writes 0 and nothing after it; a set one writes 1, then
        // title, key, appIconUrl and orgName.
        out.writeInt(if (templateData == null) 0 else 1)
        templateData?.let {
            out.writeString(it.title)
            out.writeString(it.key)
            out.writeString(it.appIconUrl)
            out.writeString(it.orgName)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * The platform looks up the name CREATOR to rebuild instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<AppSharingData> {
        override fun createFromParcel(parcel: Parcel) = AppSharingData(parcel)
        override fun newArray(size: Int) = arrayOfNulls<AppSharingData>(size)
    }
}
