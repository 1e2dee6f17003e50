// Stand-in for the 100ms Android SDK's RTC statistics (live.hms:android-sdk, not served here): the observer the live
// screen registers and the reports it hands to its view model. With no WebRTC connection no report is produced.
package live.hms.video.connection.stats

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

class HMSLocalAudioStats(val roundTripTime: Double?, val bytesSent: Long?, val bitrate: Double?)

class HMSLocalVideoStats(val roundTripTime: Double?, val bytesSent: Long?, val bitrate: Double?, val frameRate: Double?)

class HMSRemoteAudioStats(val jitter: Double?, val bytesReceived: Long?, val bitrate: Double?, val packetsLost: Int?)

class HMSRemoteVideoStats(
    val jitter: Double?, val bytesReceived: Long?, val bitrate: Double?, val packetsLost: Int?, val frameRate: Double?
)

class HMSRTCStatsReport(val bytesSent: Long, val bytesReceived: Long, val packetsLost: Long)

interface HMSStatsObserver {
    fun onLocalAudioStats(audioStats: HMSLocalAudioStats, track: HMSTrack?, peer: HMSPeer?)
    fun onLocalVideoStats(videoStats: MutableList<HMSLocalVideoStats>, track: HMSTrack?, peer: HMSPeer?)
    fun onRTCStats(rtcStats: HMSRTCStatsReport)
    fun onRemoteAudioStats(audioStats: HMSRemoteAudioStats, track: HMSTrack?, peer: HMSPeer?)
    fun onRemoteVideoStats(videoStats: HMSRemoteVideoStats, track: HMSTrack?, peer: HMSPeer?)
}
