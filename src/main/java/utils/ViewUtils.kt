package utils

/** The app's small view and value checks, one form each. */
object ViewUtils {

    /** True for `true`, a number equal to 1, or the text "1" / "true". */
    @JvmStatic
    fun isTrue(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toDouble() == 1.0
        is String -> value == "1" || value.equals("true", ignoreCase = true)
        else -> false
    }
}
