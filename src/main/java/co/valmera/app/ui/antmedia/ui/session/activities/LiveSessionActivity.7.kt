package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import analytics.LiveErrorType
import android.net.Uri
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import databinding.LiveSessionBinding
import events.ChatDisabledEvent
import events.ChatEnabledEvent
import events.MicMutedEvent
import events.MicUnmutedEvent
import events.UserCountEvent
import events.VideoDisabledEvent
import events.VideoEnabledEvent
import extensions.ViewUtils
import hms.HmsSdkHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSMessage
import org.webrtc.RendererCommon
import session.SessionManager
import utils.ActivityUtils
import utils.AppLogger
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory, HMSUpdateListener,
    View.OnClickListener {

    lateinit var simpleExoplayer: ExoPlayer

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    var binding2: LiveSessionBinding? = null

    var isPaused: Boolean = false

    var isHandRaised: Boolean = false

    var snackbar: Snackbar? = null

    var sessionId: String? = null

    var pendingMessages: MutableList<String> = mutableListOf()

    var streamProtocol: String = "HLS"

    var isAgora: Int? = -1

    fun updateCameraOptionForTutor(changeToFrontCamera: Boolean) {
        // Camera switching is skipped while a hand raise is active.
        if (isHandRaised) return

        CoroutineScope(Dispatchers.Main).launch {
            // changeToFrontCamera is used only in the log lines and is not passed to switchCamera.
            HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(object : HMSActionResultListener {
                override fun onSuccess() {
                    AppLogger.d(
                        "@@LiveSessionActivity",
                        "updateCameraOptionForTutor: onSuccess: changeToFrontCamera: $changeToFrontCamera"
                    )
                }

                override fun onError(error: HMSException) {
                    AppLogger.e("@@LiveSessionActivity", "updateCameraOptionForTutor: onError: ${error.message}")
                }
            })
            // This runs right after the switch is requested and does not wait for either callback.
            onCameraOptionUpdated()
        }
    }

    fun updateHandRaiseIcon(handRaiseVal: HandRaiseState) {
        when (handRaiseVal) {
            HandRaiseState.HR_REQ -> {
                binding2?.ivHandRaise?.let {
                    Glide.with(this).load(R.drawable.ic_new_hand_raise_student).into(
                        it
                    )
                }
            }

            HandRaiseState.HR_ACC -> {
                binding2?.ivHandRaise?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise_cancel, theme)
                )
            }

            else -> {
                // This is the fallback for any state other than requested or accepted. The local
                // hand raise is reset only when the user metadata's hr flag is false.
                if (!mLiveSessionViewModel.getAmsUserMetaData().hr) {
                    mLiveSessionViewModel.setHandRaised(false)
                    resetHandRaise()
                }

                binding2?.ivHandRaise?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise, theme)
                )
            }
        }
    }

    fun checkPermission() {
        AppLogger.d("@@LiveSessionActivity", "checkPermission: ")
        // The items are passed to isPermissionGranted as permission names. An empty list counts as
        // all granted, so observation starts right away.
        val permissionsGranted = pendingMessages.all {
            isPermissionGranted(it)
        }

        if (permissionsGranted) {
            observeNetworkChange()
            observeInternetConnection()
        } else {
            requestPendingPermissions()
        }
    }

    fun updateMicStatus(isMuted: Boolean) {
        if (isMuted) {
            binding2?.controls?.ivMic?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic_off,
                    theme
                )
            )
            showGenericCustomToast(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
        } else {
            binding2?.controls?.ivMic?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic,
                    theme
                )
            )
            showGenericCustomToast(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
        }
    }

    fun postStudentAudioStatus(isMute: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "postStudentAudioStatus: isMute: $isMute")
        // The method returns without sending or touching the icon when the view model refuses.
        if (!mLiveSessionViewModel.canSendAudioStatus()) return

        // The icon and toast are updated later by StudentMicCallback, not here.
        HmsSdkHolder.getHmsSdk()?.sendBroadcastMessage(
            "",
            if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
            StudentMicCallback(isMute, this)
        )
    }

    fun setViewActive() {
        AppLogger.d("@@LiveSessionActivity", "setViewActive: ")
        showTutorialShowcase()
        // The top and bottom bars are hidden only when the activity is paused and the class has
        // started.
        if (isPaused) {
            if (mLiveSessionViewModel.isClassStarted()) hideVideoBottomTopViews()
        }
    }

    fun emitBatchEvent() {
        // The user count event is sent only when sessionId is exactly "1" and the view model
        // reports the batch event as not emitted yet.
        if (sessionId == "1" && !mLiveSessionViewModel.isBatchEventEmitted()) {
            SessionManager.getInstance().getEventBus()
                .send(UserCountEvent(0, SessionManager.getInstance().getUserList().size))
        }
    }

    fun checkSecurePackages() {
        AppLogger.d("@@LiveSessionActivity", "checkSecurePackages: ")
        // A missing key yields null and is skipped by the next check. A parse failure is only
        // logged to Crashlytics, and the blocked list is then not applied.
        val getSavedBlockedPackagesList: String? =
            getSharedPreferences("blocked_packages", MODE_PRIVATE)
                .getString("packages", null)

        if (ViewUtils.isNotNullOrEmpty(getSavedBlockedPackagesList)) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val packagesList: ArrayList<String> =
                    Gson().fromJson(getSavedBlockedPackagesList, type)
                applyBlockedPackages(packagesList)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance()
                    .log(
                        e.message
                            ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795"
                    )
            }
        }
    }

    fun setPlaceholderVisible(isVisible: Boolean) {
        if (isVisible) {
            binding2?.placeholder?.root?.let { ViewUtils.show(it) }
            binding2?.placeholder?.ivPlaceholder?.let { placeholder ->
                Glide.with(this)
                    .load(dataManager().getPlaceholderImageUrl()).into(placeholder)
            }
        } else {
            binding2?.placeholder?.root?.let { ViewUtils.hide(it) }
        }
    }

    fun leaveRoom() {
        // onRoomLeft runs on both outcomes, so leaving goes ahead even when the SDK call fails. On
        // failure the error is reported first.
        HmsSdkHolder.getHmsSdk()?.leave(object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                handleHmsError(error, LiveErrorType.HMS_ERR_END_ROOM)
                onRoomLeft()
            }

            override fun onSuccess() {
                onRoomLeft()
            }
        })
    }

    fun preparePlayer(videoUrl: String?) {
        AppLogger.d("@@LiveSessionActivity", "preparePlayer: videoUrl: $videoUrl")
        val uri: Uri = Uri.parse(videoUrl)
        // Any value other than exactly "HLS", including a lowercase one, builds a DASH source.
        val mediaSource: BaseMediaSource = if (streamProtocol == "HLS") {
            buildHlsMediaSource(uri)
        } else {
            buildDashMediaSource(uri)
        }

        simpleExoplayer.setMediaSource(mediaSource)
        simpleExoplayer.prepare()
    }

    fun setVolumeControl() {
        AppLogger.d("@@LiveSessionActivity", "setVolumeControl: ")
        // The root's tag records whether the volume control is currently shown
        if (binding2?.volumeControl?.root?.tag == true) {
            binding2?.volumeControl?.root?.tag = false
            binding2?.volumeControl?.root?.let { ViewUtils.hide(it) }
        } else {
            // The tag is null before the first call, so the first call shows the control.
            binding2?.volumeControl?.root?.tag = true
            binding2?.volumeControl?.root?.let { ViewUtils.show(it) }
        }
    }

    fun checkTutorMetaData(meta: String?) {
        AppLogger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        // A null meta throws here before the try block, while an empty string skips parsing
        // entirely.
        val metaDataBoolean = meta?.isNotEmpty()!!

        if (metaDataBoolean) {
            try {
                val tutorMetaData = Gson().fromJson(
                    meta,
                    HMSMetaData::class.java
                )

                when (tutorMetaData.micStatus) {
                    "TUTOR_MIC_MUTED" -> SessionManager.getInstance().getEventBus().send(MicMutedEvent())
                    "TUTOR_MIC_UNMUTED" -> SessionManager.getInstance().getEventBus().send(MicUnmutedEvent())
                }

                when (tutorMetaData.videoStatus) {
                    "TUTOR_VIDEO_ENABLED" -> SessionManager.getInstance().getEventBus()
                        .send(VideoEnabledEvent())
                    "TUTOR_VIDEO_DISABLED" -> SessionManager.getInstance().getEventBus()
                        .send(VideoDisabledEvent())
                }

                // Chat events are sent only when they change the stored disabled flag, so repeated
                // metadata does not fire them again. Mic and video events above are sent on every
                // call.
                when (tutorMetaData.chatStatus) {
                    "CHAT_ENABLED" -> if (SessionManager.getInstance().getChatDisabled().get()) SessionManager.getInstance().getEventBus()
                        .send(
                            ChatEnabledEvent()
                        )
                    "CHAT_DISABLED" -> if (!SessionManager.getInstance().getChatDisabled().get()) SessionManager.getInstance().getEventBus()
                        .send(
                            ChatDisabledEvent()
                        )
                }
            } catch (e: Exception) {
                AppLogger.e("@@LiveSessionActivity", "checkTutorMetaData: ERROR: ${e.message}")
            }
        }
    }

    /**
     * Option controls are hidden only during a hand raise, while stream status views are always
     * hidden.
     */
    fun hideStreamViews(isHandRaised: Boolean) {
        if (isHandRaised) {
            binding2?.controls?.ivOption?.let { ViewUtils.hide(it) }
            binding2?.controls?.tvOption?.let { ViewUtils.hide(it) }
        }

        binding2?.ivStreamStatus?.let { ViewUtils.hide(it) }
        binding2?.tvStreamStatus?.let { ViewUtils.hide(it) }
    }

    fun logLiveError(exception: HMSException, errorType: LiveErrorType) {
        val eventAttributes = HashMap<String, Any?>().apply {
            put("errorType", errorType.name)
            put("classStarted", mLiveSessionViewModel.isClassStarted())
            // The default -1 is sent as "-1", and a null value is sent as "null".
            put("isAgora", isAgora.toString())
            // The streaming state is included only when both the room and its HLS state exist.
            HmsSdkHolder.getHmsSdk()?.room?.let {
                it.hlsStreamingState?.let { state ->
                    put(
                        "hmsStreamingState",
                        state.running
                    )
                }
            }
            // The code is appended with no separator, so a message "timeout" with code 408 is
            // stored as "timeout408".
            exception.localizedMessage?.let { localizedMessage ->
                put(
                    "localisedMsg",
                    localizedMessage + exception.code
                )
            }
            // A null message is concatenated as the text "null" followed by the code.
            put("message", exception.message + exception.code)
            // This is added last, so its entries replace any earlier key with the same name.
            putAll(exception.toAnalyticsProperties())
        }

        Analytics.trackEvent(
            "live_error",
            eventAttributes, this
        )
    }

    fun sendAnalyticsEvent(eventName: String, sessionId: String?, batchId: String?) {
        try {
            val eventAttributes = hashMapOf<String, Any?>(
                "screen_name" to "live_class_screen",
                "session_id" to sessionId,
                "batch_code" to batchId
            ).apply {
                // The tutor_id attribute is left out when the logged-in user's id is -1.
                if (mLiveSessionViewModel.getLoggedInUser().id != -1) {
                    put("tutor_id", mLiveSessionViewModel.getLoggedInUser().id)
                }
            }

            Analytics.trackEvent(eventName, eventAttributes, this)
        } catch (ex: Exception) {
            // Any failure while building or sending the event is logged and not rethrown.
            ActivityUtils.logException(ex)
        }
    }

    fun setWebRtcScalingType() {
        val scalingTypeStr: String = mLiveSessionViewModel.getScalingType()
        AppLogger.d("@@LiveSessionActivity", "setWebRtcScalingType: current scaling: $scalingTypeStr")

        binding2?.videoView?.let { view ->
            val constraintLayoutParams = view.layoutParams as ConstraintLayout.LayoutParams

            // The view is pinned to videoContainer's id on these two constraints.
            constraintLayoutParams.s = binding2?.videoContainer?.id!!
            constraintLayoutParams.u = binding2?.videoContainer?.id!!

            constraintLayoutParams.h = -1
            constraintLayoutParams.k = -1
            constraintLayoutParams.t = -1

            // A value of -1 is MATCH_PARENT for both dimensions.
            constraintLayoutParams.height = -1
            constraintLayoutParams.width = -1

            view.layoutParams = constraintLayoutParams
        }

        val scalingFit = RendererCommon.ScalingType.SCALE_ASPECT_FIT
        val scalingFill = RendererCommon.ScalingType.SCALE_ASPECT_FILL
        // This toggles between fit and fill. Any other stored value leaves both the renderer and
        // the stored type unchanged.
        if (mLiveSessionViewModel.getScalingType() == scalingFit.name) {
            mLiveSessionViewModel.setScalingType(scalingFill.name)
            binding2?.surfaceViewRenderer?.setScalingType(scalingFill)
            AppLogger.d(
                "@@LiveSessionActivity", "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}"
            )
            binding2?.surfaceViewRenderer?.requestLayout()
        } else if (mLiveSessionViewModel.getScalingType() == scalingFill.name) {
            mLiveSessionViewModel.setScalingType(scalingFit.name)
            binding2?.surfaceViewRenderer?.setScalingType(scalingFit)
            AppLogger.d(
                "@@LiveSessionActivity", "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}"
            )
            binding2?.surfaceViewRenderer?.requestLayout()
        }
    }

    /**
     * The icon changes only after the broadcast resolves. Success shows the requested state, and
     * an error shows the opposite one, which is the state before the request.
     */
    private class StudentMicCallback(private val isMute: Boolean, val activity: LiveSessionActivity) : HMSMessageResultListener {

        override fun onError(error: HMSException) {
            FirebaseCrashlytics.getInstance()
                .recordException(RuntimeException("Student - Send broadcast msg -> onError: Msg: ${error.message}, isPaused?: ${activity.isPaused}"))

            // updateMicStatus also shows a toast, so a failed send still shows a toast for the
            // restored state.
            activity.updateMicStatus(!isMute)
        }

        override fun onSuccess(hmsMessage: HMSMessage) {
            activity.updateMicStatus(isMute)
        }
    }
}
