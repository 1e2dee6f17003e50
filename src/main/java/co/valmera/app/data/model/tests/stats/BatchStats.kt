/*
 * Carries a batch test's results between screens as a Parcelable. The nested TestDetails and Marks
 * are not Parcelable. So writeToParcel flattens each one in place behind a 0/1 presence Int, and
 * the parcel constructor rebuilds it only when it reads 1. The other nullable fields use
 * writeValue and readValue, which write a type tag and keep nulls. The constructor must read
 * exactly what writeToParcel writes, in the same order, skipped blocks included.
 */
package co.valmera.app.data.model.tests.stats

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections

/**
 * The results of a batch test (Gson): who appeared, the averages, the max marks and sections, one page of
 * [students]; the flags are TriState values. [testDetails] carries a practice paper's marking and files.
 */
class BatchStats() : Parcelable {
    var appearedStudents: Int = 0
    var totalStudents: Int = 0
    @get:JvmName("getIsEditable")
    var isEditable: Int = 0
    @get:JvmName("getIsAllSelected")
    var isAllSelected: Int = 0
    @get:JvmName("getIsSectionsEnabled")
    var isSectionsEnabled: Int = 0
    var selectedStudentsIds: ArrayList<Int>? = null
    var unselectedStudentsIds: ArrayList<Int>? = null
    var testDetails: TestDetails? = null
    var maxMarks: Double = 0.0
    var avgMarks: Double? = null
    var avgGrade: String? = null
    var avgTimeTaken: String? = null
    var testSections: ArrayList<TestSections>? = null
    var students: ArrayList<StudentMarks> = ArrayList()

    /** A practice paper's marking ([marks]), question count, ids and uploaded files. */
    class TestDetails {
        var marks: Marks? = null
        var numberOfQuestions: Int? = null
        var batchId: Int? = null
        var testId: Int? = null
        var practiceTestUrls: ArrayList<Attachment>? = null
    }

    /** Marks for a correct and for an incorrect answer. */
    class Marks {
        var positive: Float? = null
        var negative: Float? = null
    }

    /**
     * readValue returns the lists without their element types. The casts to typed ArrayLists are
     * therefore unchecked, and a wrong element type would only fail later, when an element is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this() {
        val loader = BatchStats::class.java.classLoader
        appearedStudents = parcel.readInt()
        totalStudents = parcel.readInt()
        isEditable = parcel.readInt()
        isAllSelected = parcel.readInt()
        isSectionsEnabled = parcel.readInt()
        selectedStudentsIds = parcel.readValue(loader) as ArrayList<Int>?
        unselectedStudentsIds = parcel.readValue(loader) as ArrayList<Int>?
        if (parcel.readInt() == 1) testDetails = TestDetails().apply {
            // Inside the block, a second flag says whether Marks follows. positive and negative
            // are read only then, so a null Marks takes up just one Int in the parcel.
            marks = if (parcel.readInt() == 1) Marks().apply {
                positive = parcel.readValue(loader) as Float?
                negative = parcel.readValue(loader) as Float?
            } else null
            numberOfQuestions = parcel.readValue(loader) as Int?
            batchId = parcel.readValue(loader) as Int?
            testId = parcel.readValue(loader) as Int?
            practiceTestUrls = parcel.readValue(loader) as ArrayList<Attachment>?
        }
        maxMarks = parcel.readDouble()
        avgMarks = parcel.readValue(loader) as Double?
        avgGrade = parcel.readString()
        avgTimeTaken = parcel.readString()
        // testSections and students are written as lists through writeValue. Each element is
        // written by its own writeToParcel, since TestSections and StudentMarks are Parcelable,
        // and read back with this class's loader.
        testSections = parcel.readValue(loader) as ArrayList<TestSections>?
        students = parcel.readValue(loader) as ArrayList<StudentMarks>
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(appearedStudents)
        out.writeInt(totalStudents)
        out.writeInt(isEditable)
        out.writeInt(isAllSelected)
        out.writeInt(isSectionsEnabled)
        out.writeValue(selectedStudentsIds)
        out.writeValue(unselectedStudentsIds)
        // testDetails is copied to a local because Kotlin will not smart-cast a mutable property.
        // The null checks below then apply to details and its marks.
        val details = testDetails
        out.writeInt(if (details == null) 0 else 1)
        if (details != null) {
            val marks = details.marks
            out.writeInt(if (marks == null) 0 else 1)
            if (marks != null) {
                out.writeValue(marks.positive)
                out.writeValue(marks.negative)
            }
            out.writeValue(details.numberOfQuestions)
            out.writeValue(details.batchId)
            out.writeValue(details.testId)
            out.writeValue(details.practiceTestUrls)
        }
        out.writeDouble(maxMarks)
        out.writeValue(avgMarks)
        out.writeString(avgGrade)
        out.writeString(avgTimeTaken)
        out.writeValue(testSections)
        out.writeValue(students)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<BatchStats> {
        override fun createFromParcel(parcel: Parcel) = BatchStats(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchStats>(size)
    }
}
