package t5

import hms.HmsSdkHolder

/** Detaches the live screen from the 100ms room's update listener when the screen goes away. */
object HmsInteractionController {
    fun removeListener() {
        HmsSdkHolder.sdk?.removeRtcStatsObserver()
    }
}
