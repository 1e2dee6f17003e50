/*
 * Copies text to the system clipboard through one shared instance reached by getInstance.
 */
package co.valmera.app.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Small app-wide helpers. */
class AppUtils {

    /** Puts [text] on the clipboard. */
    fun copyText(text: String, context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is fixed and only the text varies; the new clip replaces any clip already
        // there.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    companion object {
        /**
         * Created eagerly with the companion, so getInstance always returns the same object.
         */
        private val instance = AppUtils()

        @JvmStatic
        fun getInstance(): AppUtils = instance
    }
}
