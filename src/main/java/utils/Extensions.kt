package utils

/** An id or a list index that is set (0 or more). */
fun Int.isValid(): Boolean = this >= 0
