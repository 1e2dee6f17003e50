// Stand-in for the com.xprep doodling library's SelectedFile (not served here): an image the editor works on,
// by file path and URI.
package com.xprep.library.doodling.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class SelectedFile(val path: String?, val uri: Uri?) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(path)
        out.writeParcelable(uri, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SelectedFile> {
        override fun createFromParcel(parcel: Parcel) =
            SelectedFile(parcel.readString(), parcel.readParcelable(Uri::class.java.classLoader))

        override fun newArray(size: Int) = arrayOfNulls<SelectedFile>(size)
    }
}
