// Stand-in for 100ms hls-stats' models (live.hms:hls-stats, not served here).
package live.hms.stats.model

class InitConfig(val eventRate: Long)

class PlayerStatsModel(
    val bufferedDuration: Long,
    val distanceFromLive: Long,
    val videoHeight: Int,
    val videoWidth: Int
)
