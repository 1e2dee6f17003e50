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
}
