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
import org.robolectric.android.controller.ActivityController
import stubs.server.BackendServer
import java.util.WeakHashMap

/**
 * Drives the app under Robolectric as a user would: starts the replacement backend, points the app's base-URL setting
 * at it, starts screens, lets the main looper and the background calls settle, and follows the screens that a screen starts.
 */
object AppDriver {

    val backend: BackendServer by lazy {
        BackendServer.start().also { System.setProperty("valmera.baseUrl", it.baseUrl()) }
    }

    /**
     * Runs the main looper until [done] holds or [timeoutMs] passes (background calls post their results to it): by
     * default 20 s with a condition, so a loaded machine still meets it, and 5 s without one.
     */
    fun settle(timeoutMs: Long? = null, done: (() -> Boolean)? = null): Boolean {
        val end = System.currentTimeMillis() + (timeoutMs ?: if (done == null) 5000 else 20000)
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done?.invoke() == true) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done?.invoke() ?: false
    }

    /** Starts a screen; the starts recorded before it are taken off, so [nextStarted] sees only later ones. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        backend
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        return Robolectric.buildActivity(type, intent).setup().also { controllers[it.get()] = it }.get()
    }

    private val controllers = WeakHashMap<Activity, ActivityController<*>>()

    /** The screen as the system rebuilds it after a rotation, its fragments restored from its saved state. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> recreate(screen: T): T =
        controllers.remove(screen)!!.recreate().also { controllers[it.get()] = it }.get() as T

    /** The next screen [from] starts, waited for, or null. */
    fun nextStarted(from: Activity, timeoutMs: Long = 20000): Intent? {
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
