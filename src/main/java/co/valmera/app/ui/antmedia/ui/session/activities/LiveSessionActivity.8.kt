package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import analytics.LiveErrorType
import android.Manifest
import android.os.Build
import android.util.Log
import android.view.View
import androidx.media3.common.v0_2
import androidx.media3.exoplayer.source.MediaSource
import binding.LiveSessionBinding
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import extensions.hide
import hms.HmsSdkHolder
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import org.json.JSONObject
import storage.StorageVersionCheck
import utils.ActivityUtils
import utils.AppLogger
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), v0_2.d_2, MediaSource.Factory,
    HMSUpdateListener, View.OnClickListener {

    var isSessionStarted = false
    var isTutor: Boolean = false
    var binding2: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isFullScreen2: Boolean = false
    var pendingMessages: MutableList<String> = mutableListOf()
    var isAgora: Int? = -1
    var participantRole = 1

    fun withdrawHandRaise() {
        val studentMetaData = getStudentMetaData()
        // An accepted hand raise becomes HR_REQ_ACC_WITHDRAW and a pending one HR_REQ_WITHDRAW.
        // Any other status, or missing metadata, sends nothing and leaves the reset-pending flag
        // untouched.
        val state = when (studentMetaData?.handraiseStatus) {
            HandRaiseState.HR_ACC.name -> HandRaiseState.HR_REQ_ACC_WITHDRAW
            HandRaiseState.HR_REQ.name -> HandRaiseState.HR_REQ_WITHDRAW
            else -> null
        }
        state?.let {
            mLiveSessionViewModel.updateHandRaiseState(it)
            mLiveSessionViewModel.setHandRaiseResetPending(false)
        }
    }

    fun syncMediaState() {
        if (!mLiveSessionViewModel.getMediaState().cam) {
            runOnUiThread {
                showPausedMessage()
            }
        }

        // Runs only when the mic is off, so the value passed to updateMicState is true.
        if (!mLiveSessionViewModel.getMediaState().mic) {
            mLiveSessionViewModel.updateMicState(!mLiveSessionViewModel.getMediaState().mic)
            runOnUiThread {
                showMicDisabledToast()
            }
        }

        // Runs after both checks, so it sees any mic change made above.
        mLiveSessionViewModel.refreshMediaState()
    }

    /**
     * Every branch only hides the icon, never shows it. With a hand raise pending or accepted, the
     * icon is left as it is while the control bar is visible.
     */
    fun updateRaiseHandIcon(shouldHide: Boolean) {
        if (shouldHide) {
            binding2?.ivRaiseHand?.hide()
        } else if (mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_REQ || mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC) {
            if (binding2?.layoutControls?.visibility == View.GONE) {
                binding2?.ivRaiseHand?.hide()
            }
        } else {
            binding2?.ivRaiseHand?.hide()
        }
    }

    fun reportLiveError(e: Exception?, aType: LiveErrorType, exType: String?) {
        val logParams = HashMap<String, Any?>()
        logParams["errorType"] = aType.name
        logParams["classStarted"] = mLiveSessionViewModel.isClassStarted()
        logParams["isAgora"] = isAgora.toString()
        logParams["description"] = exType
        HmsSdkHolder.sdk?.room?.hlsStreamingState?.let {
            logParams["hmsStreamingState"] = it.running
        }
        e?.localizedMessage?.let { logParams["message"] = it }
        e?.message?.let { logParams["localisedMsg"] = it }
        Analytics.logEvent("live_error", logParams, this)
    }

    fun rejoinHMSSession() {
        AppLogger.d("@@LiveSessionActivity", "rejoinHMSSession: ")
        // Does nothing until the session has started.
        if (isSessionStarted) {
            // The SDK is built once and kept in the holder, so a rejoin reuses the existing
            // instance.
            if (HmsSdkHolder.sdk == null)
                HmsSdkHolder.sdk = HMSSDK.Builder(this)
                    .setTrackSettings(buildTrackSettings())
                    .build()
            var hmsConfig: HMSConfig?

            var studentMetaUpdate: HMSMetaData? = null

            if (isTutor) {


                val tutorMicState = if (mLiveSessionViewModel.getMediaState().mic) "TUTOR_MIC_UNMUTED"
                else "TUTOR_MIC_MUTED"

                val tutorVideoState =
                    if (mLiveSessionViewModel.getMediaState().cam) "TUTOR_VIDEO_ENABLED"
                    else "TUTOR_VIDEO_DISABLED"

                val tutorChatState =
                    if (!HmsSdkHolder.isChatDisabled()) "CHAT_ENABLED"
                    else "CHAT_DISABLED"

                // These flags are the negations of the media state (muted, camera off), while the
                // metadata strings below describe the same state positively.
                HmsSdkHolder.updateParticipantState(
                    !mLiveSessionViewModel.getMediaState().mic,
                    !mLiveSessionViewModel.getMediaState().cam,
                    HmsSdkHolder.isChatDisabled(),
                    getDataManager().isHmsEnabled(),
                    mLiveSessionViewModel.isRecordingEnabled()
                )

                studentMetaUpdate = HMSMetaData(
                    chat = tutorChatState,
                    micstatus = tutorMicState,
                    video = tutorVideoState,
                    tutorRecordingState = mLiveSessionViewModel.isRecordingEnabled()
                )
            }

            // Only tutors join with metadata. The Gson JSON of their chat, mic, video and
            // recording state goes into the join config, and everyone else joins with user id and
            // room id only.
            hmsConfig = if (studentMetaUpdate != null) {
                HMSConfig(
                    getDataManager().getUserId().toString(),
                    mLiveSessionViewModel.getRoomId(),
                    Gson().toJson(studentMetaUpdate)
                )
            } else {
                HMSConfig(getDataManager().getUserId().toString(), mLiveSessionViewModel.getRoomId())
            }

            // This activity receives the join callbacks as the HMSUpdateListener.
            HmsSdkHolder.sdk?.join(hmsConfig, this)
        }
    }


    fun setupDependencies() {
        AppLogger.d("@@LiveSessionActivity", "setupDependencies: ")
        getActivityComponent().inject(this)
        isTutor = getDataManager().getRole() == AppConstants.UserRole.TUTOR.value
        // Tutors get role 0 and everyone else gets role 1.
        participantRole = if (isTutor) 0 else 1

        // The two API branches differ only in the order of READ_PHONE_STATE and
        // WRITE_EXTERNAL_STORAGE. CAMERA is requested only for tutors.
        pendingMessages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (getDataManager().getRole() == AppConstants.UserRole.TUTOR.value) {
                mutableListOf(
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
                )
            } else {
                mutableListOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
                )
            }
        } else {
            if (getDataManager().getRole() == AppConstants.UserRole.TUTOR.value) {
                mutableListOf(
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            } else {
                mutableListOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
        // Adjust the storage permissions to what the running platform version allows
        if (StorageVersionCheck.isScopedStorage()) {
            // Under scoped storage the write permission is swapped for read. The legacy check runs
            // after this, so if both checks hold, read is removed as well.
            pendingMessages.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            pendingMessages.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (StorageVersionCheck.isLegacyStorage()) {
            pendingMessages.remove(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // BLUETOOTH_CONNECT is a runtime permission from Android 12 (S) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingMessages.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    fun updateLiveStatusOnUi(duration: Long?, isLive: Boolean) {
        runOnUiThread { updateSeekControls(duration, isLive) }
    }

    fun logAudioError(e: Exception?, showErrorMessage: Boolean) {
        if (showErrorMessage) {
            showErrorToast(R.string.label_audio_error_live_error)
        }

        val logParams: HashMap<String, Any?> = HashMap()
        logParams["class_started"] = mLiveSessionViewModel.isClassStarted()
        // A null isAgora is logged as -1 here, while reportLiveError logs it as the string "null".
        logParams["is_agora"] = isAgora ?: -1
        HmsSdkHolder.sdk?.room?.hlsStreamingState?.let {
            logParams["hms_streaming_state"] = it.running
        }

        val sStackTrace: String = Log.getStackTraceString(e)
        val logJson = JSONObject()
        logJson.put("stackTrace", sStackTrace)

        logParams["exception"] = logJson
        logParams["error_type"] = LiveErrorType.EXO_ERR_TYPE_AUDIO
        // With a null exception or cause, these fields hold the text "null", because toString() on
        // a null receiver returns "null".
        logParams["ex_msg"] = e?.message.toString()
        logParams["ex_c_msg"] = e?.cause?.message.toString()
        Analytics.logEvent("live_error", logParams, this)

        // The error is sent both to analytics and to ActivityUtils.
        ActivityUtils.logError(e)
    }

}
