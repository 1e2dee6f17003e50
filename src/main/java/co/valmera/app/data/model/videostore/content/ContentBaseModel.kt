package co.valmera.app.data.model.videostore.content

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.videostore.course.Label

/** A piece of course content (a video, a test) as the players and the store's test results receive it. */
class ContentBaseModel() : Parcelable {
    var id: Int? = null
    var host: String? = null
    var url: String? = null
    var watermarkUrl: String? = null
    var courseId: Int? = null
    /** The batch test id of a test content (a String: the test-stats screen reads it with getStringExtra). */
    var testId: String? = null
    var name: String? = null
    var numberOfAttemptsRemaining: Int? = null
    /** 1 for a subjective test. */
    var typeOfTest: Int? = null
    var emblem: Label? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as Int?
        host = parcel.readString()
        url = parcel.readString()
        watermarkUrl = parcel.readString()
        courseId = parcel.readValue(Int::class.java.classLoader) as Int?
        testId = parcel.readString()
        name = parcel.readString()
        numberOfAttemptsRemaining = parcel.readValue(Int::class.java.classLoader) as Int?
        typeOfTest = parcel.readValue(Int::class.java.classLoader) as Int?
        emblem = parcel.readParcelable(Label::class.java.classLoader)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeValue(id)
        out.writeString(host)
        out.writeString(url)
        out.writeString(watermarkUrl)
        out.writeValue(courseId)
        out.writeString(testId)
        out.writeString(name)
        out.writeValue(numberOfAttemptsRemaining)
        out.writeValue(typeOfTest)
        out.writeParcelable(emblem, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ContentBaseModel> {
        override fun createFromParcel(parcel: Parcel) = ContentBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ContentBaseModel>(size)
    }
}
