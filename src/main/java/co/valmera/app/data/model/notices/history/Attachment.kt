package co.valmera.app.data.model.notices.history

import android.os.Parcel
import android.os.Parcelable

/** A file of an announcement: its public URL and the upload's format, storage key and file name. */
class Attachment() : Parcelable {
    var url: String = ""
    private var format: String? = null
    private var public_id: String? = null
    private var fileName: String? = null

    /** An uploaded file, as the upload reports it. */
    constructor(format: String?, publicId: String?, url: String, fileName: String?) : this() {
        this.format = format
        this.public_id = publicId
        this.url = url
        this.fileName = fileName
    }

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString() ?: "", parcel.readString())

    fun getFormat(): String? = format

    fun getPublic_id(): String? = public_id

    fun getFileName(): String? = fileName

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(format)
        out.writeString(public_id)
        out.writeString(url)
        out.writeString(fileName)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Attachment> {
        override fun createFromParcel(parcel: Parcel) = Attachment(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Attachment>(size)
    }
}
