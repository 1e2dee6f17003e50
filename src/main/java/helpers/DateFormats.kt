package helpers

/** The date patterns the app shows dates in. */
enum class DateFormats(val pattern: String) {
    DISPLAY_DATE("dd MMM yyyy")
}
