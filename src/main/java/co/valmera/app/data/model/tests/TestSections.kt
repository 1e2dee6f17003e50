package co.valmera.app.data.model.tests

import android.os.Parcel
import android.os.Parcelable

/** A section of a test: its name, its maximum marks and, in a student's result, the marks scored (Gson). */
class TestSections() : Parcelable {
    var name: String? = null
    var maxMarks: Double? = null
    var scoredMarks: Double? = null

    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        maxMarks = parcel.readValue(Double::class.java.classLoader) as Double?
        scoredMarks = parcel.readValue(Double::class.java.classLoader) as Double?
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeValue(maxMarks)
        out.writeValue(scoredMarks)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TestSections> {
        override fun createFromParcel(parcel: Parcel) = TestSections(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TestSections>(size)
    }
}
