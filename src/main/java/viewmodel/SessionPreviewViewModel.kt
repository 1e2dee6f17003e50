/*
 * Holds the session preview's choices and session details, written by the screen through public
 * vars and setters and read back through read-only getters. Only the audio level monitor carries
 * behaviour. The view model owns it: setting a new one stops the previous one, and clearing the
 * view model stops the current one. The two join answers are exposed as read-only LiveData.
 */
package viewmodel

import amplitude.AmplitudeCalculator
import androidx.camera.core.CameraSelector
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import audio.AudioLevelMonitor
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3

/** The session preview's choices (camera, mic, private chat), the session it opens and its microphone meter. */
class SessionPreviewViewModel : ViewModel() {

    /**
     * Starts on the front lens; the value is CameraSelector's int lens constant.
     */
    var cameraFacing: Int = CameraSelector.LENS_FACING_FRONT
    var title: String = ""
    var isCameraEnabled: Boolean = true
    var isMicEnabled: Boolean = true
    /**
     * -1 until the screen sets a type.
     */
    var type: Int = -1
    var isNewServiceEnabled: Boolean = false
    var paramList: ParamList? = null

    /**
     * -1 until `setLiveSessionId` runs; read through `liveSessionId`.
     */
    private var sessionIdValue = -1
    private var existingSessionValue: String? = null
    private var whoCalledMeValue = ""
    private var agoraFlagValue = -1
    private var trialClass = false
    private var tutorVideoDisabledShown = false
    private var micActive = true
    private var tutorPrivateChat = false
    /**
     * Owned here: stopped when it is replaced and when the view model is cleared.
     */
    private var monitor: AudioLevelMonitor? = null
    private var calculator: AmplitudeCalculator? = null

    val liveSessionId: Int get() = sessionIdValue
    val existingSession: String? get() = existingSessionValue
    val whoCalledMe: String get() = whoCalledMeValue
    val agoraFlag: Int get() = agoraFlagValue
    val isTrialClass: Boolean get() = trialClass
    val audioLevelMonitor: AudioLevelMonitor? get() = monitor
    val amplitudeCalculator: AmplitudeCalculator? get() = calculator

    /** Join answers of the session; the preview observes them for the hybrid-session controls. */
    val joinSessionV2Data: LiveData<JoinHMSSessionResponseModel> = MutableLiveData()
    val joinSessionV3Data: LiveData<JoinHmsSessionResponseV3> = MutableLiveData()

    fun setExistingSession(session: String?) {
        existingSessionValue = session
    }

    fun setWhoCalledMe(caller: String) {
        whoCalledMeValue = caller
    }

    fun setTrialClass(isTrial: Boolean) {
        trialClass = isTrial
    }

    fun setAgoraFlag(flag: Int) {
        agoraFlagValue = flag
    }

    fun setLiveSessionId(id: Int) {
        sessionIdValue = id
    }

    fun setTutorVideoDisabledShown(shown: Boolean) {
        tutorVideoDisabledShown = shown
    }

    fun setMicActive(active: Boolean) {
        micActive = active
    }

    fun setTutorPrivateChat(enabled: Boolean) {
        tutorPrivateChat = enabled
    }

    fun setAudioLevelMonitor(levelMonitor: AudioLevelMonitor) {
        // Stops the previous monitor before storing the new one, so two monitors are not left
        // running; when there is none yet, the safe call skips the stop.
        monitor?.stop()
        monitor = levelMonitor
    }

    fun setAmplitudeCalculator(amplitudeCalculator: AmplitudeCalculator) {
        // Unlike the monitor, the calculator is not stopped on replacement or on clear.
        calculator = amplitudeCalculator
    }

    /**
     * The spread copies the vararg into a new array, e.g. ("CAMERA", "RECORD_AUDIO") gives a
     * two-element array.
     */
    fun getPermissionsList(vararg permissions: String): Array<String> = arrayOf(*permissions)

    override fun onCleared() {
        // Only the monitor needs stopping; this view model starts no Rx subscriptions.
        monitor?.stop()
    }
}
