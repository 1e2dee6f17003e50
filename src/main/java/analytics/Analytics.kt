package analytics

import android.content.Context
import android.util.Log

/**
 * Product analytics. No analytics service is wired in: events and user properties are kept in
 * memory (the latest [MAX_EVENTS]) and written to Logcat.
 */
object Analytics {

    data class Event(val name: String, val properties: Map<String, Any?>)

    private const val TAG = "Analytics"
    private const val MAX_EVENTS = 500
    private val events = ArrayDeque<Event>()
    private val userProperties = HashMap<String, Any?>()

    /** Events recorded so far, oldest first. */
    val recordedEvents: List<Event>
        @Synchronized get() = events.toList()

    /** User properties set so far through [identify] and [setUserProperties]. */
    val currentUserProperties: Map<String, Any?>
        @Synchronized get() = HashMap(userProperties)

    fun trackEvent(eventName: String?, properties: Map<String, Any?>, listener: Context) {
        if (eventName != null) record(eventName, properties)
    }

    fun logEvent(eventName: String, properties: Map<String, Any?>, context: Context) = record(eventName, properties)

    fun identify(userId: String?, orgId: Int, phone: String?, listener: Context) =
        setProperties(mapOf("user_id" to userId, "org_id" to orgId, "phone" to phone))

    fun setUserProperties(name: String?, userId: Int, orgId: Int, context: Context) =
        setProperties(mapOf("name" to name, "user_id" to userId, "org_id" to orgId))

    @Synchronized
    private fun record(name: String, properties: Map<String, Any?>) {
        if (events.size == MAX_EVENTS) events.removeFirst()
        events.addLast(Event(name, HashMap(properties)))
        Log.i(TAG, "$name $properties")
    }

    @Synchronized
    private fun setProperties(properties: Map<String, Any?>) {
        userProperties.putAll(properties)
        Log.i(TAG, "user $properties")
    }
}
