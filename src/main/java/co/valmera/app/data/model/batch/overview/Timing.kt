package co.valmera.app.data.model.batch.overview

import java.io.Serializable

/** One class time of a batch timetable (times "HH:mm:00" or "HH:mm"); a one-time class also has a date and a name. */
class Timing(var id: Int, var dayStartTime: String?, var dayEndTime: String?) : Serializable {
    var date: String? = null
    var className: String? = null
    var isOneTimeClass: Int = 0
    var day: Int = 0
}
