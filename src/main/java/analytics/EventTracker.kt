package analytics

import android.app.Activity
import android.content.Context
import android.util.Log

/**
 * Marketing attribution events (install campaigns, registrations, store visits). No attribution
 * service is wired in: events are kept in memory and written to Logcat.
 */
object EventTracker {

    private const val TAG = "EventTracker"
    private val events = ArrayList<Analytics.Event>()

    /** Events recorded so far, oldest first. */
    val recordedEvents: List<Analytics.Event>
        @Synchronized get() = events.toList()

    fun trackInstallReferrer(source: String, params: Map<String, Any?>, activity: Activity) =
        record("install_referrer", params + ("source" to source))

    fun logEvent(context: Context, eventName: String, properties: Map<String, Any?>?) =
        record(eventName, properties.orEmpty())

    @Synchronized
    private fun record(name: String, properties: Map<String, Any?>) {
        events.add(Analytics.Event(name, HashMap(properties)))
        Log.i(TAG, "$name $properties")
    }
}
