// Stand-in for the 100ms Android SDK's media tracks (live.hms:android-sdk, not served here). No camera or microphone
// is opened: a video track only keeps its sinks (renderers) and settings, an audio track its mute state and volume.
package live.hms.video.media.tracks

import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import org.webrtc.VideoSink

abstract class HMSTrack(val trackId: String, val source: String) {
    protected var muted = false
    val isMute: Boolean get() = muted
}

open class HMSAudioTrack(trackId: String, source: String = "regular") : HMSTrack(trackId, source)

open class HMSVideoTrack(trackId: String, source: String = "regular") : HMSTrack(trackId, source) {
    val sinks = ArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        if (!sinks.contains(sink)) sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }
}

class HMSRemoteAudioTrack @JvmOverloads constructor(trackId: String, mute: Boolean = false) : HMSAudioTrack(trackId) {
    var volume: Double = 10.0
        private set

    init {
        muted = mute
    }

    fun setVolume(value: Double) {
        volume = value
    }
}

class HMSLocalAudioTrack(trackId: String) : HMSAudioTrack(trackId) {
    fun setMute(mute: Boolean) {
        muted = mute
    }
}

class HMSLocalVideoTrack(trackId: String, var settings: HMSVideoTrackSettings) : HMSVideoTrack(trackId) {
    fun setMute(mute: Boolean) {
        muted = mute
    }

    /** Flips the facing in the settings; there is no camera to reopen. */
    fun switchCamera(listener: HMSActionResultListener) {
        val next = if (settings.cameraFacing == HMSVideoTrackSettings.CameraFacing.FRONT)
            HMSVideoTrackSettings.CameraFacing.BACK else HMSVideoTrackSettings.CameraFacing.FRONT
        settings = HMSVideoTrackSettings(next, settings.disableAutoResize)
        listener.onSuccess()
    }
}
