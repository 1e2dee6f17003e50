package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.v0_2
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import g5.LiveSessionBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sessionstore.HmsSessionStore
import mg.AppLogger
import n5.HmsSdkHolder
import s4.LiveErrorType
import s5.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), v0_2.d_2, MediaSource.Factory, HMSUpdateListener,
    View.OnClickListener {

    private var binding: LiveSessionBinding? = null

    private var isFullScreen: Boolean = false

    private var isFullScreen2 = false

    private var isFlagged = false

    private var currentIndex: Int = -1

    private var sessionId2: Int = -1

    private var hlsUrl2: String? = null

    private var isPaused: Boolean = false

    private var snackbar: Snackbar? = null

    private var isCaptionsEnabled: Boolean = true

    private var lastErrorMessage: String = ""

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isTutor = false

    private var sessionId: String? = null

    private var isPermissionCheckPending = false

    private var isPermissionRequested = false

    override fun onResume() {
        AppLogger.d("@@LiveSessionActivity", "onResume: ")
        fz.c_2().b()
            .onEach {
                mLiveSessionViewModel.setInternetCheckStarted(true)
                logCheckpoint(2, "observeInternetConnectivity")
                // This is compared with false, so a null connection state drops the update just as
                // a true skip flag does.
                if (mLiveSessionViewModel.getConnectionState()?.skipInternetUpdates == false) {
                    if (!mLiveSessionViewModel.isSessionClosed()) {
                        mLiveSessionViewModel.setConnectivityChanged(true)
                        mLiveSessionViewModel.getConnectionState()?.internetAvailable?.m(it)
                        logCheckpoint(3, "observeInternetConnectivity")
                    }
                }
            }
            .launchIn(CoroutineScope(Dispatchers.Default))
        // Both flows are launched on Default on every resume, so their handlers run off the main
        // thread.
        fz.c_2().d(applicationContext)
            .onEach {
                logCheckpoint(4, "observeNetworkConnectivity")
                if (mLiveSessionViewModel.getConnectionState()?.skipNetworkUpdates == false) {
                    if (!mLiveSessionViewModel.isSessionClosed()) {
                        mLiveSessionViewModel.getConnectionState()?.networkAvailable?.m(it.a())
                        logCheckpoint(5, "observeNetworkConnectivity")
                    }
                }
            }.launchIn(CoroutineScope(Dispatchers.Default))
        // The first resume only runs the base handling.
        if (isCaptionsEnabled) {
            // Clearing the flag here makes every later resume reach the room, media and view
            // checks below.
            isCaptionsEnabled = false
            super.onResume()
            return
        }
        if (mLiveSessionViewModel.isRoomJoined()) {
            if (isTutor) {
                binding?.layoutPlayerControls?.root?.visibility = View.VISIBLE
                binding?.layoutPlayerControls?.root?.invalidate()
                if (isPaused) if (mLiveSessionViewModel.shouldHideControls()) hideVideoBottomTopViews()
                if (!mLiveSessionViewModel.getLocalMediaState()
                        .cam
                ) HmsSdkHolder.setVideoState(true)
                if (mLiveSessionViewModel.getLocalMediaState()
                        .mic
                ) HmsSdkHolder.setAudioState(true)
            } else {
                if (!mLiveSessionViewModel.isSessionActive()) {
                    runDelayed({ resumeSession() }, 0L)
                    isPermissionCheckPending = false //reset
                    isPermissionRequested = false
                }
            }
        }
        updateViewsOnResume()
        isFullScreen = false
        super.onResume()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 16) {
            var allPermissionsGranted = true
            var havePartialPermission = false
            for (permissionName in permissions) {
                // The loop stops at the first problem permission. One that can still show a
                // rationale ends with the required-permission path. One that is otherwise not
                // granted ends with the settings path. Only a run with no break continues the
                // session.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                    finishWithRequiredPermission()
                    allPermissionsGranted = false
                    break
                }
                if (!hasPermission(permissionName)) {
                    finishWithSettingsPermission()
                    allPermissionsGranted = false
                    break
                } else havePartialPermission = true
            }
            // An empty permissions array, as on a cancelled request, leaves havePartialPermission
            // false, so the session is not continued and nothing is finished.
            if (allPermissionsGranted && havePartialPermission) {
                onPermissionsGranted()
                continueWithSession()
            }
        }
    }


    override fun onRemovedFromRoom(hmsRemovedFromRoom: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(hmsRemovedFromRoom)
        AppLogger.d(
            "onRemovedFromRoom",
            hmsRemovedFromRoom.reason + " " + hmsRemovedFromRoom.peerWhoRemoved + " " + hmsRemovedFromRoom.roomWasEnded
        )
        lifecycleScope.launch(Dispatchers.Main) {
            setHandRaiseClicked(true)
            val text = getString(R.string.label_ended_live_error,"101")
            // The session-ended call runs 1000 ms after removal, in the lifecycle scope, so it is
            // cancelled if the activity is destroyed first.
            delay(1000)
            mLiveSessionViewModel.onSessionEnded(text)
        }
    }

    override fun onStop() {
        // While isFullScreen2 is true, stopping leaves media and playback untouched.
        if (!isFullScreen2) if (isTutor) {
            // A tutor's audio and video are turned off unless the view model asks to keep them.
            if (!mLiveSessionViewModel.shouldKeepMediaOnStop()) {
                HmsSdkHolder.setAudioState(false)
                HmsSdkHolder.setVideoState(false)
            }
        } else {
            stopPlayback()
        }
        super.onStop()
    }

    override fun onStart() {
        AppLogger.d("@@LiveSessionActivity", "onStart")
        super.onStart()
        // The security check comes first. Neither the permission check nor the package check runs
        // when it fails.
        if (isSecurityCheckFailed()) {
            showSecurityError()
        } else {
            if (isTutor) {
                checkPermission()
            } else {
                checkSecurePackages()
            }
        }
    }

    override fun onSessionStoreAvailable(hmsSessionStore: HmsSessionStore) {
        AppLogger.d("@@LiveSessionActivity", "onSessionStoreAvailable Invoked!!")
        mLiveSessionViewModel.setSessionStore(hmsSessionStore)
        observeSessionStore()
        // Only a sessionId of "0" sets up a new store. Any other value, including null, just
        // observes the one provided.
        if (sessionId == "0") mLiveSessionViewModel.setupNewSessionStore()
        super.onSessionStoreAvailable(hmsSessionStore)
    }

    override fun onReconnecting(error: HMSException) {
        AppLogger.d("@@LiveSessionActivity", "onReconnecting: ")
        super.onReconnecting(error)
        AppLogger.e("@@LiveSessionActivity", "onReconnecting: error: ${error.description}")
        logLiveError(error, LiveErrorType.HMS_ERR_EVENT_RECONN)
    }

    override fun onReconnected() {
        super.onReconnected()
        AppLogger.d("@@LiveSessionActivity", "onReconnected: ")
        scheduleStateCheck(0L)
        postToMainThread()
        refreshOnUiThread()
        // The snackbar is acted on only when the last error shown was the no-internet message.
        // Other errors are left in place.
        if (snackbar?.K() == true && lastErrorMessage == getString(R.string.no_internet_error)) {
            snackbar?.w()
        }
        // After a reconnect, the tutor's current local cam and mic state is pushed again.
        if (isTutor) {
            mLiveSessionViewModel.updateCamState(mLiveSessionViewModel.getLocalMediaState().cam)
            mLiveSessionViewModel.updateMicState(mLiveSessionViewModel.getLocalMediaState().mic)
        }

    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        AppLogger.d("@@LiveSessionActivity", "onRoleChangeRequest: ")
    }

    override fun onPermissionsRequested(permissions: List<String>) {
        super.onPermissionsRequested(permissions)
    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        AppLogger.d(
            "@@LiveSessionActivity",
            "onRoomUpdate: roomName: " + hmsRoom.name + " type: " + type + "; isExistingSession: $sessionId"
        )
        if (type == HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED) {
            // Only the first HLS URL is acted on. Once hlsUrl2 holds a value, later
            // streaming-state updates are ignored, and only the first variant is read.
            if (hlsUrl2.isNullOrEmpty()) {
                val url =
                    HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.variants?.firstOrNull()?.hlsStreamUrl
                AppLogger.d("@@LiveSessionActivity", "onRoomUpdate: url: $url")
                if (url != null) {
                    // Playback is reset for both roles before a new stream is chosen.
                    lifecycleScope.launch(Dispatchers.Main) { resetPlayback() }
                    if (!isTutor) {
                        if (!mLiveSessionViewModel.hasStreamUrl()) {
                            // This catches only what is thrown while launching or starting the
                            // fetch. On that path playback starts straight from the SDK URL.
                            try {
                                lifecycleScope.launch(Dispatchers.Main) {
                                    mLiveSessionViewModel.getStreamUrlLiveData()
                                        .observe(this@LiveSessionActivity) { response: HmsStreamUrlResponse? ->
                                            val streamUrl = response?.data ?: url
                                            // A null response or null data falls back to the SDK
                                            // URL, and so does an empty stream URL.
                                            if (streamUrl.isNotEmpty()) startPlayback(streamUrl) else startPlayback(url)
                                        }
                                }
                                // sessionId2 is sent as text, so if it was never set it goes out
                                // as "-1".
                                mLiveSessionViewModel.fetchStreamUrl(
                                    sessionId2.toString(),
                                    url
                                )
                            } catch (e: Exception) {
                                startPlayback(url)
                                reportLiveError(e,LiveErrorType.API_ERR, "streamUrl api error")
                            }
                        } else {
                            mLiveSessionViewModel.setStreamStarted(true)
                            playLiveStream()
                        }
                        // For learners this runs whenever a URL was found, without waiting for the
                        // fetch.
                        updatePlayerViews()
                    }
                }
            }
        }
    }
}
