package hms

import co.valmera.app.data.model.antmedia.SubmitPollData
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSMessage

/**
 * Holds the live class's 100ms SDK instance across the screen's recreations, the local mic and camera state it
 * publishes and the flags the tutor's metadata is built from (mic muted, camera off, chat disabled).
 */
object HmsSdkHolder {

    @JvmField
    var sdk: HMSSDK? = null

    private var micMuted = false
    private var cameraOff = false
    private var chatDisabled = false
    private var liveFeatureEnabled = false
    private var recordingOn = false
    private var reconnectFlag = false
    private var agoraType: Int? = null

    fun getSdk(): HMSSDK? = sdk

    fun getHmsSdk(): HMSSDK? = sdk

    fun setSdk(hmssdk: HMSSDK?) {
        sdk = hmssdk
    }

    fun isChatDisabled(): Boolean = chatDisabled

    fun setAgoraType(type: Int?) {
        agoraType = type
    }

    fun getReconnectFlag(): Boolean = reconnectFlag

    fun setReconnectFlag(flag: Boolean) {
        reconnectFlag = flag
    }

    /** The tutor's state as the metadata reports it: mic muted, camera off, chat disabled, live feature, recording. */
    fun setMetaDataFlags(micMuted: Boolean, cameraOff: Boolean, chatDisabled: Boolean, liveFeature: Boolean, recording: Boolean) {
        this.micMuted = micMuted
        this.cameraOff = cameraOff
        this.chatDisabled = chatDisabled
        liveFeatureEnabled = liveFeature
        recordingOn = recording
    }

    /** The same flags after a rejoin. */
    fun updateParticipantState(micMuted: Boolean, cameraOff: Boolean, chatDisabled: Boolean, liveFeature: Boolean, recording: Boolean) =
        setMetaDataFlags(micMuted, cameraOff, chatDisabled, liveFeature, recording)

    /** Unmutes ([on]) or mutes the local microphone track. */
    fun setAudioState(on: Boolean) {
        micMuted = !on
        sdk?.localPeer?.audioTrack?.setMute(!on)
    }

    /** Turns the local camera track on or off. */
    fun setVideoState(on: Boolean) {
        cameraOff = !on
        sdk?.localPeer?.videoTrack?.setMute(!on)
    }

    fun setMicEnabled(enabled: Boolean) = setAudioState(enabled)

    fun setVideoEnabled(enabled: Boolean) = setVideoState(enabled)

    /** Sends a student's poll answer to the room (type POLL_SUBMIT). */
    fun sendPollSubmission(data: SubmitPollData) {
        sdk?.sendBroadcastMessage(Gson().toJson(data), "POLL_SUBMIT", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) {}
            override fun onError(error: HMSException) {}
        })
    }

    /** Leaves the room and drops the instance. */
    fun release() {
        sdk?.leave()
        sdk = null
    }

    /** Drops the instance and the state kept for it. */
    fun clear() {
        sdk = null
        micMuted = false
        cameraOff = false
        chatDisabled = false
        recordingOn = false
        reconnectFlag = false
    }
}
