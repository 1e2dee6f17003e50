package ne

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

/** Checks and shows the server's date texts. */
class DateHelper<T> @Inject constructor() {

    fun isValidDate(date: String?, pattern: String): Boolean = parse(date, pattern) != null

    /** [date] (in [pattern], UTC) as a local "d MMM yyyy, h:mm a"; the text itself when it does not parse. */
    fun formatDate(date: String?, pattern: String): String {
        val parsed = parse(date, pattern) ?: return date ?: ""
        return SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(parsed)
    }

    private fun parse(date: String?, pattern: String) = try {
        date?.let { SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }.parse(it) }
    } catch (e: ParseException) {
        null
    }
}
