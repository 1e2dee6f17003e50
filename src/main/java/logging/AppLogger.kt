/*
 * Thin wrappers over android.util.Log. logException passes the throwable on, so Logcat prints its
 * stack trace when it is non-null.
 */
package logging

import android.util.Log

/** The app's Logcat logger. */
object AppLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun logException(tag: String, message: String, e: Throwable?) {
        Log.e(tag, message, e)
    }
}
