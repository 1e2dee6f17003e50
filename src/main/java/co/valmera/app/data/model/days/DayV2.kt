package co.valmera.app.data.model.days

import co.valmera.app.data.model.batch.overview.Timing
import java.io.Serializable

/** A weekday of a weekly class (0 Sunday .. 6 Saturday) with its class times. */
class DayV2(var day: String, var dayNumber: Int, var isSelected: Boolean) : Serializable {
    var timingList: ArrayList<Timing> = arrayListOf(Timing(0, "09:00:00", "10:00:00"))
}
