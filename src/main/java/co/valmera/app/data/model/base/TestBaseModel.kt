package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/** A test as handed to the test screens. */
class TestBaseModel() : Parcelable {
    var testName: String? = null

    constructor(parcel: Parcel) : this() {
        testName = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(testName)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TestBaseModel> {
        override fun createFromParcel(parcel: Parcel) = TestBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TestBaseModel>(size)
    }
}
