package helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates shown to the user; the server sends them as "yyyy-MM-dd HH:mm:ss", shown as "15 Jan 2030, 06:00 PM". */
object DateUtils2 {

    private const val SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss"
    private const val DISPLAY_FORMAT = "dd MMM yyyy, hh:mm a"

    /** The display form of a server date; an unreadable date is shown as it came. */
    fun formatDate(date: String?): String? {
        if (date.isNullOrBlank()) return date
        return try {
            SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault())
                .format(SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(date)!!)
        } catch (e: ParseException) {
            date
        }
    }

    /** The display form of epoch milliseconds; null for no time (0 or less). */
    fun formatEpoch(epochMillis: Long): String? =
        if (epochMillis <= 0) null else SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(Date(epochMillis))

    // Classes and events (area 07)
    const val DATE_FORMAT = "dd MMM yyyy"

    fun convertDateFormat(date: String?, fromPattern: String, toPattern: String): String? = try {
        date?.let { SimpleDateFormat(toPattern, Locale.US).format(SimpleDateFormat(fromPattern, Locale.US).parse(it)!!) }
    } catch (e: ParseException) {
        null
    }

    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)

    /** 0 for Sunday .. 6 for Saturday, the day numbers of a timetable. */
    fun getDayOfWeek(date: String, pattern: String): Int = java.util.Calendar.getInstance().run {
        time = SimpleDateFormat(pattern, Locale.US).parse(date)!!
        get(java.util.Calendar.DAY_OF_WEEK) - 1
    }

    fun getDisplayDateTimeFormat(): String = DISPLAY_FORMAT

    fun formatDisplayDateTime(millis: Long): String = SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(Date(millis))

    fun formatMillis(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date(millis))
}
