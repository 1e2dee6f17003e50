/*
 * Every five seconds, the view moves to a random spot inside its container, with each move
 * animated over one second. The loop runs as a coroutine in the caller's scope. It stops when that
 * scope is cancelled or the activity finishes. With a null container or view, nothing is launched.
 */
package animation

import android.app.Activity
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random

/** Moves the live class's floating watermark to a new place inside its container every few seconds. */
object FloatingAnimator {
    private const val STEP_MILLIS = 5000L

    fun start(activity: Activity, container: View?, view: View?, scope: CoroutineScope) {
        if (container == null || view == null) return
        scope.launch {
            while (isActive && !activity.isFinishing) {
                // The sizes are read again on every step, so a resized container still limits the
                // move. If the view is larger than the container, the range is 0, so nextInt(1)
                // gives 0 and the view sits at the top-left. Example: a container 1080 wide and a
                // view 200 wide give x in 0..880.
                val maxX = (container.width - view.width).coerceAtLeast(0)
                val maxY = (container.height - view.height).coerceAtLeast(0)
                view.animate().x(Random.nextInt(maxX + 1).toFloat()).y(Random.nextInt(maxY + 1).toFloat()).setDuration(1000L).start()
                delay(STEP_MILLIS)
            }
        }
    }
}
