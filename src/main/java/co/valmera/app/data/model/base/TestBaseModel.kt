/*
 * Carries a test's schedule, attempt limit, result and SMS settings, batch, and student selection
 * between the test screens. writeToParcel and the Parcel constructor walk the same seventeen
 * fields in the same order. sendSMS travels as an int, and the two id lists go through writeValue
 * and readValue, which keep a null list null.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/**
 * A test as handed to the test screens (Gson). Times are "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; [testType] is an
 * AppConstants.TestMode value, [onlineTestType] a TestSource value; [numberOfAttempts] -1 means unlimited.
 */
class TestBaseModel() : Parcelable {
    var testName: String? = null
    var tutorName: String? = null
    /**
     * This is a Long, so it uses writeLong and readLong. Using the int calls here would shift
     * every field read after it.
     */
    var numberOfAttempts: Long = 0
    var startTime: String? = null
    var endTime: String? = null
    var resultTime: String? = null
    var resultCheck: Int = 0
    var resultSMS: Int = 0
    var sendSMS: Boolean = false
    var testType: Int = 0
    var onlineTestType: Int = 0
    var batchId: Int = 0
    var batchTestId: Int = 0
    var batchCode: String? = null
    /**
     * The setter is named setIsAllSelected on the JVM. The value is an Int flag rather than a
     * Boolean, and it is parcelled as a plain int.
     */
    @set:JvmName("setIsAllSelected")
    var isAllSelected: Int = 0
    var selectedIds: ArrayList<Int>? = null
    var unselectedIds: ArrayList<Int>? = null

    constructor(parcel: Parcel) : this() {
        testName = parcel.readString()
        tutorName = parcel.readString()
        numberOfAttempts = parcel.readLong()
        startTime = parcel.readString()
        endTime = parcel.readString()
        resultTime = parcel.readString()
        resultCheck = parcel.readInt()
        resultSMS = parcel.readInt()
        sendSMS = parcel.readInt() == 1
        testType = parcel.readInt()
        onlineTestType = parcel.readInt()
        batchId = parcel.readInt()
        batchTestId = parcel.readInt()
        batchCode = parcel.readString()
        isAllSelected = parcel.readInt()
        // readIds casts the untyped readValue result back to a list; a list written by writeValue
        // comes back as an ArrayList of boxed integers.
        selectedIds = readIds(parcel)
        unselectedIds = readIds(parcel)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(testName)
        out.writeString(tutorName)
        out.writeLong(numberOfAttempts)
        out.writeString(startTime)
        out.writeString(endTime)
        out.writeString(resultTime)
        out.writeInt(resultCheck)
        out.writeInt(resultSMS)
        out.writeInt(if (sendSMS) 1 else 0)
        out.writeInt(testType)
        out.writeInt(onlineTestType)
        out.writeInt(batchId)
        out.writeInt(batchTestId)
        out.writeString(batchCode)
        out.writeInt(isAllSelected)
        out.writeValue(selectedIds)
        out.writeValue(unselectedIds)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TestBaseModel> {
        override fun createFromParcel(parcel: Parcel) = TestBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TestBaseModel>(size)

        /**
         * The cast is unchecked because readValue returns Any? and the element type is erased. A
         * list holding other types would only fail later, when one of its elements is used as an
         * Int.
         */
        @Suppress("UNCHECKED_CAST")
        private fun readIds(parcel: Parcel): ArrayList<Int>? =
            parcel.readValue(TestBaseModel::class.java.classLoader) as ArrayList<Int>?
    }
}
