package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/** A student as listed under a parent or a batch. */
class StudentBaseModel() : Parcelable {
    var studentId: Int = 0
    var name: String? = null
    var imageUrl: String? = null
    var signedUp: Int = 0

    constructor(parcel: Parcel) : this() {
        studentId = parcel.readInt()
        name = parcel.readString()
        imageUrl = parcel.readString()
        signedUp = parcel.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(studentId)
        out.writeString(name)
        out.writeString(imageUrl)
        out.writeInt(signedUp)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StudentBaseModel> {
        override fun createFromParcel(parcel: Parcel) = StudentBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StudentBaseModel>(size)
    }
}
