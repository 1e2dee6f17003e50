package helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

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

    // Tests: the tests' times travel as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (UTC, the app's default format)

    /** The pattern of the overview sheet's date. */
    const val DATE_PATTERN = "dd MMM yyyy"

    private const val DEFAULT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    fun getDefaultFormat(): String = DEFAULT_FORMAT

    /** [date] re-written from [fromPattern] to [toPattern]; null when it is null or unreadable. */
    fun convertDateFormat(date: String?, fromPattern: String, toPattern: String): String? {
        if (date.isNullOrBlank()) return null
        return try {
            formatter(toPattern).format(formatter(fromPattern).parse(date)!!)
        } catch (e: ParseException) {
            null
        }
    }

    /** Epoch milliseconds in the default format. */
    fun formatDate(millis: Long): String = formatter(DEFAULT_FORMAT).format(Date(millis))

    /** [date] read with [pattern]; null when it is null or unreadable. */
    fun parseCalendar(date: String?, pattern: String): Calendar? {
        if (date.isNullOrBlank()) return null
        return try {
            Calendar.getInstance().apply { time = formatter(pattern).parse(date)!! }
        } catch (e: ParseException) {
            null
        }
    }

    /** A pattern ending in a literal 'Z' is read and written in UTC. */
    private fun formatter(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        if (pattern.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
    }

    // Classes and events
    const val DATE_FORMAT = "dd MMM yyyy"

    fun formatDate(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)

    /** 0 for Sunday .. 6 for Saturday, the day numbers of a timetable. */
    fun getDayOfWeek(date: String, pattern: String): Int = java.util.Calendar.getInstance().run {
        time = SimpleDateFormat(pattern, Locale.US).parse(date)!!
        get(java.util.Calendar.DAY_OF_WEEK) - 1
    }

    fun getDisplayDateTimeFormat(): String = DISPLAY_FORMAT

    fun formatDisplayDateTime(millis: Long): String = SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(Date(millis))

    fun formatMillis(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date(millis))

    // Notifications: the schedule time shown as "dd MMM yyyy, hh:mm a" (DATE_FORMAT, TIME_FORMAT)
    const val TIME_FORMAT = "hh:mm a"

    fun formatDateTime(millis: Long): String = formatter("$DATE_FORMAT, $TIME_FORMAT").format(Date(millis))

    /** The display form of [date] written with [pattern]; the date as it came when unreadable. */
    fun getFormattedDate(date: String?, pattern: String): String? {
        if (date.isNullOrBlank()) return date
        return try {
            SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(formatter(pattern).parse(date)!!)
        } catch (e: ParseException) {
            date
        }
    }

    // Live class
    const val CHAT_TIME_FORMAT = "hh:mm a"

    fun getFormattedDate(millis: Long, pattern: String): String? = formatDate(Date(millis), pattern)
}
