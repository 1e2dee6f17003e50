/*
 * Parcels one student's row of a batch test, so that BatchStats can carry its students list.
 */
package co.valmera.app.data.model.tests.stats

import android.os.Parcel
import android.os.Parcelable

/** A student of a batch test with the marks entered ([marks] null: none yet); [isPresent] a TriState value. */
class StudentMarks() : Parcelable {
    var studentId: Int = 0
    var name: String? = null
    var marks: Double? = null
    @get:JvmName("getIsPresent")
    var isPresent: Int = 1

    constructor(parcel: Parcel) : this() {
        studentId = parcel.readInt()
        name = parcel.readString()
        // marks uses readValue and writeValue so that null (no marks entered) stays distinct from
        // 0.0.
        marks = parcel.readValue(Double::class.java.classLoader) as Double?
        isPresent = parcel.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(studentId)
        out.writeString(name)
        out.writeValue(marks)
        out.writeInt(isPresent)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StudentMarks> {
        override fun createFromParcel(parcel: Parcel) = StudentMarks(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StudentMarks>(size)
    }
}
