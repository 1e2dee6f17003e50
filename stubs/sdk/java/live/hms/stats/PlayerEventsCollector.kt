// Stand-in for 100ms hls-stats (live.hms:hls-stats, not served here): the collector the live screen attaches to its
// ExoPlayer. Every InitConfig interval it reports the player's buffered duration, distance from the live edge and
// current bitrate estimate to the listener, on the main looper.
package live.hms.stats

import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStatsModel
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSSDK

interface PlayerStatsListener {
    fun onEventUpdate(playerStatsModel: PlayerStatsModel)
    fun onError(error: HMSException)
}

class PlayerEventsCollector(private val hmssdk: HMSSDK, private val config: InitConfig) {
    private var player: ExoPlayer? = null
    private var listener: PlayerStatsListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            listener?.onEventUpdate(
                PlayerStatsModel(
                    bufferedDuration = p.totalBufferedDuration,
                    distanceFromLive = if (p.isCurrentMediaItemLive) p.currentLiveOffset else 0L,
                    videoHeight = p.videoSize.height,
                    videoWidth = p.videoSize.width
                )
            )
            handler.postDelayed(this, config.eventRate)
        }
    }

    fun setExoPlayer(exoPlayer: ExoPlayer) {
        player = exoPlayer
    }

    fun addStatsListener(statsListener: PlayerStatsListener) {
        listener = statsListener
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, config.eventRate)
    }

    fun removeStatsListener() {
        listener = null
        handler.removeCallbacks(tick)
    }
}
