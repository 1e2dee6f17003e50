// Stand-in for the 100ms Android SDK's session store (live.hms:android-sdk, not served here): the room's shared
// key/value store, kept in memory per room; a set value reaches every listener of that key.
package live.hms.video.sessionstore

import com.google.gson.Gson
import com.google.gson.JsonElement
import live.hms.video.sdk.HMSActionResultListener

interface HMSKeyChangeListener {
    fun onKeyChanged(key: String, value: JsonElement?)
}

class HmsSessionStore {
    private val values = HashMap<String, JsonElement?>()
    private val listeners = ArrayList<Pair<List<String>, HMSKeyChangeListener>>()

    fun set(data: Any?, key: String, hmsActionResultListener: HMSActionResultListener) {
        val value = data?.let { Gson().toJsonTree(it) }
        values[key] = value
        listeners.filter { key in it.first }.forEach { it.second.onKeyChanged(key, value) }
        hmsActionResultListener.onSuccess()
    }

    /** Registers the listener and hands it the current value of each key, as the SDK does. */
    fun addKeyChangeListener(
        forKeys: List<String>,
        keyChangeListener: HMSKeyChangeListener,
        hmsActionResultListener: HMSActionResultListener
    ) {
        listeners.add(forKeys to keyChangeListener)
        forKeys.forEach { keyChangeListener.onKeyChanged(it, values[it]) }
        hmsActionResultListener.onSuccess()
    }
}
