package co.valmera.app.utils

import helpers.DateFormats
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats epoch milliseconds in one of the app's [DateFormats]. */
object DateFormatUtils {
    fun formatDate(millis: Long, format: DateFormats): String =
        SimpleDateFormat(format.pattern, Locale.getDefault()).format(Date(millis))
}
