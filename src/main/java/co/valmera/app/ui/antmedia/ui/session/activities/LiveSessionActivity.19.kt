package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import d9.ViewUtils
import g5.LiveSessionBinding
import j5.EndSessionEvent
import j5.MicMutedEvent
import j5.MicUnmutedEvent
import j5.PollCreatedEvent
import j5.VideoDisabledEvent
import j5.VideoEnabledEvent
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSRoom
import lt.ProviderManager
import mg.AppLogger
import mg.DateUtils2
import n5.HmsSdkHolder
import nt.DefaultProvider
import ox.BitratePopupMenu
import r5.SessionManager
import s4.LiveErrorType
import s5.LiveSessionViewModel
import t5.ChatMessageType
import t5.HmsInteractionController

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory,
    HMSUpdateListener,
    View.OnClickListener {
    private var statusText: TextView? = null
    private var layoutContainer: LinearLayout? = null
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var currentIndex = -1
    private var isMicOn = false
    private var isActive = false
    private var isSessionStarted = false
    private var isReconnecting = false
    private var hasJoinedSession = false
    private var sessionId: String? = null
    private var isTutor = false
    private var isNoInternetShown = false
    private var isPollActive = false
    private lateinit var bitratePopupMenu: BitratePopupMenu

    private var isAgora: Int? = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLogger.debug("@@LiveSessionActivity", "onCreate: ")
        ProviderManager.release()
        ProviderManager.install(DefaultProvider())
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setupDependencies()
        bitratePopupMenu = BitratePopupMenu()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_live_session)
        mLiveSessionViewModel =
            ViewModelProvider(this, viewModelFactory)[LiveSessionViewModel::class.java]
        mLiveSessionViewModel.setSessionType(intent.extras?.getInt("PARAM_TYPE") ?: -1)
        mLiveSessionViewModel.setNewServicesEnabled(intent.extras?.getBoolean("PARAM_NEW_SERVICES_ENABLED") ?: false)
        binding?.setViewModel(mLiveSessionViewModel)
        binding?.lifecycleOwner = this
        getIntentData()
        setObservers()
        initViews()
        setClickListeners()
        setVmData()
        if (isTutor)
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mLiveSessionViewModel.prepareSession()
        checkInternetConnection()
        mLiveSessionViewModel.loadSession()
        initEventListeners()
        hideStatusBar()
        initiateSession()
    }

    override fun onDestroy() {
        HmsInteractionController.removeListener()
        if (!this.isActive && !this.isSessionStarted && !mLiveSessionViewModel.hasLeftRoom()) {
            performCleanUp2(0L)
        }
        mLiveSessionViewModel.setDestroyed(true)
        super.onDestroy()
    }

    // HmsSDK
    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        AppLogger.error("@@LiveSessionActivity", "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}")
        lifecycleScope.launch(Dispatchers.Main) {
            fallbackDialog(error, this@LiveSessionActivity)
        }
    }

    override fun onJoin(room: HMSRoom) {
        AppLogger.debug("@@LiveSessionActivity", "onJoin: ")
        hasJoinedSession = false
        if (!ViewUtils.isNullOrEmpty(sessionId)) {
            mLiveSessionViewModel.setCameraEnabled(mLiveSessionViewModel.getSessionSettings().cam)
            mLiveSessionViewModel.setMicEnabled(mLiveSessionViewModel.getSessionSettings().mic)
        }
        refreshSessionMetadata()
        if (this.isTutor) {
            val hasVideo = mLiveSessionViewModel.getJoinSessionResponse().value?.data?.hasRecording?.video == true
            val hasHls = mLiveSessionViewModel.getJoinSessionResponse().value?.data?.hasRecording?.hls == true
            val hlsRecordingConfig = HMSHlsRecordingConfig(hasVideo, hasHls)
            val meetingURLVariants =
                listOf(
                    HMSHLSMeetingURLVariant(
                        mLiveSessionViewModel.getMeetingUrl()
                    )
                )
            val hmsHlsStreamingConfig =
                HMSHLSConfig(meetingURLVariants, hlsRecordingConfig)

            mLiveSessionViewModel.setHlsConfig(hmsHlsStreamingConfig)
            HmsSdkHolder.getHmsSdk()?.startHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                override fun onError(error: HMSException) {
                    AppLogger.error("@@LiveSessionActivity", "onJoin: startHLSStreaming; error: ${error.message} ")
                    handleHmsError(error, LiveErrorType.HMS_ERR_START_HLS_STREAM)
                }

                override fun onSuccess() {
                    AppLogger.debug("@@LiveSessionActivity", "onJoin: startHLSStreaming onSuccess: ")
                    showToastMessage(getString(R.string.your_live_session_is_starting_soon))
                    AppLogger.debug("@@LiveSessionActivity", "onSuccess: roomId: ${HmsSdkHolder.getHmsSdk()?.getRoom()?.roomId}")
                }
            })
            if (isTutor && isNoInternetShown || !isTutor && isMicOn || isReconnecting)
                restoreMediaAfterReconnect()
            else onPublishStarted(room.roomId)
            isNoInternetShown = false
            isReconnecting = false
            resetHandRaiseOnReconnection()
        } else {
            this.isMicOn = false
            isReconnecting = false
            HmsSdkHolder.getHmsSdk()?.getPeers()?.firstOrNull {
                !it.hmsRole.name.equals("student", ignoreCase = true)
            }?.let {
                checkTutorMetaData(it.metadata)
            }

            HmsSdkHolder.getHmsSdk()?.getPeers()?.firstOrNull {
                !it.hmsRole.name.equals("studentwebrtc", ignoreCase = true)
            }?.let {
                checkTutorMetaData(it.metadata)
            }

            when {
                mLiveSessionViewModel.isWebRtcSession() -> {
                    AppLogger.debug("@@LiveSessionActivity", "onJoin: student disconnect case on webrtc; pid: ${HmsSdkHolder.getHmsSdk()?.getLocalPeer()?.peerID}")
                    clearHandRaiseUi()
                    runDelayed({
                        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                        mLiveSessionViewModel.setHandRaised(false)
                    }, 0)
                }
            }
        }
        finishJoinFlow()
    }

    override fun onMessageReceived(message: HMSMessage) {
        AppLogger.debug("@@LiveSessionActivity", "onMessageReceived: type: ${message.type}; message:${message.message}")
        when (message.type) {
            "chat".uppercase() -> {
                if (ViewUtils.isFalseOrNull(message.sender?.isLocal)) {
                    val time = DateUtils2.getFormattedDate(Date().time, DateUtils2.CHAT_TIME_FORMAT) ?: ""
                    val sendMessage: SendNewMessage = Gson().fromJson(message.message, SendNewMessage::class.java)
                    when {
                        mLiveSessionViewModel.isPublicChatEnabled() -> {
                            // student can receive tutor message
                            // student can receive student messages
                        }
                        mLiveSessionViewModel.getSessionSettings().pc -> {
                            // student can receive tutor message only
                            if (message.sender?.hmsRole?.name != "tutor") {
                                return
                            }
                        }
                    }
                    mLiveSessionViewModel.addChatMessage(sendMessage)
                    SessionManager.getInstance().addMessage(
                        Messages(
                            sendMessage.user.name,
                            sendMessage.message,
                            time,
                            ChatMessageType.INCOMING_MESSAGE.ordinal,
                            sendMessage.user.id.toString(),
                            false,
                            sendMessage.user.imageUrl,
                            message.sender?.hmsRole?.name == "tutor"
                        )
                    )
                }
            }
            "poll_created".uppercase(Locale.getDefault()) -> {
                SessionManager.getInstance().getEventBus().send(
                    PollCreatedEvent(
                        Gson().fromJson(message.message, CreatedPollData::class.java)
                    )
                )
            }
            "POLL_RESULT" -> {
            }
            "TUTOR_MIC_MUTED" -> {
                if (!isTutor) {
                    SessionManager.getInstance().getEventBus().send(MicMutedEvent())
                }
            }
            "TUTOR_MIC_UNMUTED" -> {
                if (!isTutor) {
                    SessionManager.getInstance().getEventBus().send(MicUnmutedEvent())
                }
            }
            "TUTOR_VIDEO_ENABLED" -> {
                if (!isTutor) {
                    SessionManager.getInstance().getEventBus().send(VideoEnabledEvent())
                }
            }
            "TUTOR_VIDEO_DISABLED" -> {
                if (!isTutor) {
                    SessionManager.getInstance().getEventBus().send(VideoDisabledEvent())
                }
            }
            "CHAT_DISABLED", "CHAT_ENABLED" -> {
            }
            "END_LIVE_SESSION" -> {
                if (!isTutor) {
                    SessionManager.getInstance().getEventBus().send(EndSessionEvent())
                }
            }
            "HR_REQ_REJ" -> {
                AppLogger.debug("@@LiveSessionActivity",
                    "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}"
                )

                val messageData: HandRaiseMessage =
                    Gson().fromJson(message.message, HandRaiseMessage::class.java)

                if (!this.isTutor) {
                    AppLogger.debug("@@LiveSessionActivity",
                        "Constants.HR_REQ_REJ: ${messageData.userId},   ${this.getUserDataManager().getUserId()}"
                    )
                    if (mLiveSessionViewModel.isHandRaiseActive()) {
                        postHandRaiseUpdate(true)
                    }

                    if (messageData.userId!!.toInt() == this.getUserDataManager().getUserId()) {
                        runDelayed({
                            showGenericCustomToast(
                                getString(R.string.handraise_denied),
                                R.drawable.ic_new_hand_raise_message
                            )

                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                            mLiveSessionViewModel.setHandRaised(false)
                        }, 0)

                        mLiveSessionViewModel.sendHandRaiseState(HandRaiseState.HR_NONE)
                    }
                }
            }
            "STUDENT_MIC_UNMUTED" -> {
                if (this.isTutor) {
                    val text = getString(R.string.student_unmuted_the_mic)
                    showGenericCustomToast(text, R.drawable.ic_new_microphone_toast_on)
                }
            }
            "STUDENT_MIC_MUTED" -> {
                if (this.isTutor) {
                    val text = getString(R.string.student_muted_the_mic)
                    showGenericCustomToast(text, R.drawable.ic_new_microphone_toast_off)
                }
            }
            "SESSION_METADATA_UPDATED" -> refreshSessionMetadata(0L)
        }
    }

}
