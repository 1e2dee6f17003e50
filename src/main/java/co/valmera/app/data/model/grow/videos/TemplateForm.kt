package co.valmera.app.data.model.grow.videos

import android.os.Parcel
import android.os.Parcelable

/** The form of a video template to fill in, as the server holds it (for one batch or course when picked for one). */
class TemplateForm() : Parcelable {
    var formId: String? = null
    var templateId: String? = null
    var title: String? = null
    var recipientName: String? = null

    constructor(parcel: Parcel) : this() {
        formId = parcel.readString()
        templateId = parcel.readString()
        title = parcel.readString()
        recipientName = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        listOf(formId, templateId, title, recipientName).forEach { out.writeString(it) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TemplateForm> {
        override fun createFromParcel(parcel: Parcel) = TemplateForm(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TemplateForm>(size)
    }
}
