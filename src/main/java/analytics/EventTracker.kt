package analytics

import android.app.Activity
import android.content.Context
import android.util.Log

/**
 * Marketing attribution events (install campaigns, registrations, store visits). No attribution
 * service is wired in: events go to Logcat.
 */
object EventTracker {

    private const val TAG = "EventTracker"

    fun trackInstallReferrer(source: String, params: Map<String, Any?>, activity: Activity) =
        record("install_referrer", params + ("source" to source))

    fun logEvent(context: Context, eventName: String, properties: Map<String, Any?>?) =
        record(eventName, properties.orEmpty())

    private fun record(name: String, properties: Map<String, Any?>) {
        Log.i(TAG, "$name $properties")
    }
}
