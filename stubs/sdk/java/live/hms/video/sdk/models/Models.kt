// Stand-in for the 100ms Android SDK's room models (live.hms:android-sdk, not served here): peers, roles, the room
// and its HLS state, messages, the join and HLS configurations and the removal/role/track requests.
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack

class HMSRole(val name: String)

open class HMSPeer(
    val peerID: String,
    val name: String,
    val customerUserID: String?,
    var hmsRole: HMSRole,
    var metadata: String,
    val isLocal: Boolean
) {
    open val audioTrack: HMSAudioTrack? = null
    open val videoTrack: HMSVideoTrack? = null
}

class HMSLocalPeer(
    peerID: String,
    name: String,
    customerUserID: String?,
    hmsRole: HMSRole,
    metadata: String,
    override val audioTrack: HMSLocalAudioTrack?,
    override val videoTrack: HMSLocalVideoTrack?
) : HMSPeer(peerID, name, customerUserID, hmsRole, metadata, true)

/**
 * A remote peer here can carry an audio track but never a video one, since videoTrack keeps the
 * null of HMSPeer; in the 100ms SDK a remote peer's videoTrack holds the video it publishes.
 */
class HMSRemotePeer @JvmOverloads constructor(
    peerID: String,
    name: String,
    customerUserID: String?,
    hmsRole: HMSRole,
    metadata: String,
    override val audioTrack: HMSAudioTrack? = null
) : HMSPeer(peerID, name, customerUserID, hmsRole, metadata, false)

class HMSHLSVariant(val hlsStreamUrl: String?, val meetingUrl: String?)

class HMSHLSStreamingState(val running: Boolean, val variants: ArrayList<HMSHLSVariant>?)

class HMSRoom(val roomId: String, val name: String) {
    var hlsStreamingState: HMSHLSStreamingState? = HMSHLSStreamingState(false, null)
    val peerList: ArrayList<HMSPeer> = ArrayList()
}

class HMSMessage(val message: String, val type: String, val sender: HMSPeer?)

class HMSConfig @JvmOverloads constructor(val userName: String, val authtoken: String, val metadata: String = "")

class HMSHLSMeetingURLVariant @JvmOverloads constructor(val meetingUrl: String, val metadata: String = "")

class HMSHlsRecordingConfig(val singleFilePerLayer: Boolean, val videoOnDemand: Boolean)

class HMSHLSConfig @JvmOverloads constructor(
    val meetingURLVariants: List<HMSHLSMeetingURLVariant>? = null,
    val hlsRecordingConfig: HMSHlsRecordingConfig? = null
)

class HMSRemovedFromRoom(val reason: String, val peerWhoRemoved: HMSPeer?, val roomWasEnded: Boolean)

class HMSRoleChangeRequest(val requestedBy: HMSPeer?, val suggestedRole: HMSRole)
