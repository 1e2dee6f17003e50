package co.valmera.app.utils

import co.valmera.app.data.model.base.NameId
import com.google.gson.JsonObject

/** Small helpers shared by screens. */
object CommonUtils {

    /** The body of the signed-URLs call: [count] upload URLs for files of [fileType], public or private. */
    @JvmStatic
    fun createUploadParams(fileType: String, count: Int, isPublic: Boolean): JsonObject = JsonObject().apply {
        addProperty("fileType", fileType)
        addProperty("count", count)
        addProperty("isPublic", isPublic)
    }

    @JvmStatic
    fun isTextNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    /** The amount a payer pays: plus [taxValue] percent when the fee excludes tax, else the amount itself. */
    @JvmStatic
    fun getAmountWithTax(amount: Double, taxType: Int, taxValue: Double): Double =
        if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX.value) amount + amount * taxValue / 100 else amount

    /** The tags' names, comma-separated ("" for none). */
    @JvmStatic
    fun joinNames(tags: List<NameId>?): String = tags.orEmpty().mapNotNull { it.name }.joinToString(", ")

    // Study material

    /** The selected tags' ids, comma-separated; null when none is selected. */
    @JvmStatic
    fun getSelectedTagIds(tags: ArrayList<NameId>): String? =
        tags.filter { it.isSelected }.joinToString(",") { it.id.toString() }.takeIf { it.isNotEmpty() }

    /** The tags' names, comma-separated ("" for none). */
    @JvmStatic
    fun getTagsString(tags: List<NameId>?): String = joinNames(tags)

    // Class times: "HH:mm:ss" in 24 hours
    fun convertTo12HourFormat(time: String): String =
        java.text.SimpleDateFormat("hh:mm aa", java.util.Locale.US).format(java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).parse(time)!!)

    fun formatTwoDigits(value: String): String = value.padStart(2, '0')

    fun stringToCalendar(time: String?): java.util.Calendar = java.util.Calendar.getInstance().apply {
        this.time = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).parse(time ?: "00:00:00")!!
    }

    /** The label of a notification's type: a custom notification's type is its title. */
    fun getTypeLabel(context: android.content.Context, type: String?): String = type.orEmpty()

    /** [date] read with [pattern] (UTC for a pattern ending in a literal 'Z'); null when unreadable. */
    fun parseDate(date: String?, pattern: String): java.util.Date? = try {
        java.text.SimpleDateFormat(pattern, java.util.Locale.US).apply {
            if (pattern.endsWith("'Z'")) timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.parse(date ?: "")
    } catch (e: java.text.ParseException) {
        null
    }

    // Live class
    fun formatTimestamp(millis: Long, pattern: String): String = helpers.DateUtils2.formatDate(java.util.Date(millis), pattern)
}
