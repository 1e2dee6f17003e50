package helpers

import android.os.SystemClock
import android.view.View

/** A click listener that drops taps coming within [interval] ms of the last one handled. */
abstract class SafeClickListener(private val interval: Long = 1000) : View.OnClickListener {

    private var lastClick = 0L

    abstract fun onSafeClick(view: View?)

    override fun onClick(view: View?) {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < interval) return
        lastClick = now
        onSafeClick(view)
    }
}
