package utils

/** An id or a list index that is set (0 or more). */
fun Int.isValid(): Boolean = this >= 0

/** Shows [message] as a short toast. */
fun android.content.Context.displayMessage(message: String) =
    android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
