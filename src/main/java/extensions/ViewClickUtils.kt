package extensions

import android.os.SystemClock
import android.view.View

object ViewClickUtils {

    private const val MIN_INTERVAL_MS = 600L

    /** Runs [onClick] on a tap, ignoring further taps within a short interval. */
    fun setThrottledClickListener(view: View, onClick: (View) -> Unit) {
        var lastClick = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (lastClick == 0L || now - lastClick >= MIN_INTERVAL_MS) {
                lastClick = now
                onClick(it)
            }
        }
    }
}
