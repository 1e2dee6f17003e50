/*
 * Sends every public call to record, which writes the event name and its property map as one info
 * line under the "Analytics" tag. trackEvent drops events whose name is null. identify and
 * setUserProperties build their property maps from the fields they are given.
 */
package analytics

import android.content.Context
import android.util.Log

/** Product analytics. No analytics service is wired in: events and user properties go to Logcat. */
object Analytics {

    private const val TAG = "Analytics"

    fun trackEvent(eventName: String?, properties: Map<String, Any?>, listener: Context) {
        if (eventName != null) record(eventName, properties)
    }

    fun logEvent(eventName: String, properties: Map<String, Any?>, context: Context) = record(eventName, properties)

    fun track(eventName: String, properties: Map<String, Any?>, context: Context) = record(eventName, properties)

    fun sendEvent(eventName: String, properties: Map<String, Any?>, context: Context) = record(eventName, properties)

    fun identify(userId: String?, orgId: Int, phone: String?, listener: Context) =
        record("identify", mapOf("user_id" to userId, "org_id" to orgId, "phone" to phone))

    fun setUserProperties(name: String?, userId: Int, orgId: Int, context: Context) =
        record("user_properties", mapOf("name" to name, "user_id" to userId, "org_id" to orgId))

    private fun record(name: String, properties: Map<String, Any?>) {
        // The map prints through its toString, for example "identify {user_id=u1, org_id=3,
        // phone=null}".
        Log.i(TAG, "$name $properties")
    }
}
