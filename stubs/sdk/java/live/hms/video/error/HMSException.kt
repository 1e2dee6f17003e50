// Stand-in for the 100ms Android SDK's error type (live.hms:android-sdk, not served here).
package live.hms.video.error

class HMSException(
    val code: Int,
    val name: String,
    val description: String,
    override val message: String = description,
    val isTerminal: Boolean = false
) : Exception(message) {

    fun toAnalyticsProperties(): HashMap<String, Any> =
        hashMapOf("error_code" to code, "error_name" to name, "error_message" to message, "error_description" to description)
}
