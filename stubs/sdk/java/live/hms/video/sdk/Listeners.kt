// Stand-in for the 100ms Android SDK's listener interfaces (live.hms:android-sdk, not served here): the callbacks
// the live screen implements. Every callback has an empty default body, as the SDK gives the optional ones.
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.sessionstore.HmsSessionStore

/**
 * In the 100ms SDK, onJoin, onError and the other core callbacks have no default body and must be
 * overridden; here any of them may be left out.
 */
interface HMSUpdateListener {
    fun onJoin(room: HMSRoom) {}
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {}
    fun onMessageReceived(message: HMSMessage) {}
    fun onError(error: HMSException) {}
    fun onReconnecting(error: HMSException) {}
    fun onReconnected() {}
    fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
    fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {}
    fun onSessionStoreAvailable(sessionStore: HmsSessionStore) {}
    fun onPermissionsRequested(permissions: List<String>) {}
}

interface HMSActionResultListener {
    fun onSuccess()
    fun onError(error: HMSException)
}

interface HMSMessageResultListener {
    fun onSuccess(hmsMessage: HMSMessage)
    fun onError(error: HMSException)
}
