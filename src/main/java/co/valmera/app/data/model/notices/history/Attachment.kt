package co.valmera.app.data.model.notices.history

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * A file of a homework, remark or answer: uploaded ones carry [url], local ones (id -1) only
 * [localPath] until they are uploaded. [isUploaded] is 2 when an upload failed.
 */
class Attachment(
    var id: Int = -1,
    var url: String = "",
    var localPath: String = "",
    @SerializedName("format") private var format: String? = null,
    @SerializedName("public_id") private var public_id: String? = null,
    @SerializedName("fileName") private var fileName: String? = null,
    @get:JvmName("getIsUploaded") var isUploaded: Int = 0
) : Parcelable {

    /** An uploaded file, as the upload reports it. */
    constructor(format: String?, publicId: String?, url: String, fileName: String?) :
        this(url = url, format = format, public_id = publicId, fileName = fileName)

    /** The local file as a file URI (what the pickers hand back). */
    val pathUri: Uri get() = Uri.fromFile(File(localPath))

    fun getFormat(): String? = format

    fun getPublic_id(): String? = public_id

    fun getFileName(): String? = fileName

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(url)
        out.writeString(localPath)
        out.writeString(format)
        out.writeString(public_id)
        out.writeString(fileName)
        out.writeInt(isUploaded)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Attachment> {
        override fun createFromParcel(parcel: Parcel) = Attachment(parcel.readInt(), parcel.readString() ?: "",
            parcel.readString() ?: "", parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt())

        override fun newArray(size: Int) = arrayOfNulls<Attachment>(size)
    }
}
