package helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates shown to the user. */
object DateUtils2 {

    private const val DISPLAY_FORMAT = "dd MMM yyyy, hh:mm a"

    /** The display form of epoch milliseconds ("15 Jan 2030, 06:00 PM"); null for no time (0 or less). */
    fun formatEpoch(epochMillis: Long): String? =
        if (epochMillis <= 0) null else SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(Date(epochMillis))
}
