package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

/**
 * Drives the app under Robolectric as a user would: starts the replacement backend, points the app's base-URL setting
 * at it, starts screens, lets the main looper and the background calls settle, and follows the screens that a screen starts.
 */
object AppDriver {

    val backend: BackendServer by lazy {
        BackendServer.start().also { System.setProperty("valmera.baseUrl", it.baseUrl()) }
    }

    /** Runs the main looper until [done] holds or [timeoutMs] passes (background calls post their results to it). */
    fun settle(timeoutMs: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Starts a screen; the starts recorded before it are taken off, so [nextStarted] sees only later ones. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        backend
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The next screen [from] starts, waited for, or null. */
    fun nextStarted(from: Activity, timeoutMs: Long = 5000): Intent? {
        var next: Intent? = null
        settle(timeoutMs) { next = shadowOf(from).nextStartedActivity; next != null }
        return next
    }

    /** Starts the screen an intent names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun follow(intent: Intent): Activity =
        launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** The texts a user sees on a screen. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView) view.text?.toString()?.takeIf { it.isNotBlank() }?.let { texts += it.trim() }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }
}
