package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import analytics.EventTracker
import analytics.LiveErrorType
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Clock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSourceFactory
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.TimeBar
import animation.FloatingAnimator
import bitrate.BitratePopupMenu
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingDataV3
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionV3ResponseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.antmedia.ui.session.fragments.ChatFragment
import co.valmera.app.ui.antmedia.ui.session.fragments.LiveSessionRoomFragment
import co.valmera.app.ui.antmedia.ui.session.fragments.PollsFragment
import co.valmera.app.ui.antmedia.ui.session.fragments.SettingsFragment
import co.valmera.app.ui.antmedia.ui.session.fragments.TrialCourseLiveClassFragment
import co.valmera.app.ui.antmedia.ui.session.newLive.NewProgressTimerFragment
import co.valmera.app.ui.antmedia.ui.session.newLive.StatsForNerdsFragment
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.utils.dialogs.NewCommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.NewCommonPortraitMessageDialog
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ImageUtils
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import data.DataManager
import databinding.LiveSessionBinding
import di.ViewModelFactory
import dialogs.ConfirmDialog
import events.ChatDisabledEvent
import events.ChatEnabledEvent
import events.LiveClassEndedEvent
import events.MicMutedEvent
import events.MicUnmutedEvent
import events.ParticipantsUpdatedEvent
import events.PlaybackStartedEvent
import events.StudentCountEvent
import events.UserCountEvent
import events.VideoDisabledEvent
import events.VideoEnabledEvent
import extensions.fadeOut
import extensions.hide
import extensions.show
import extensions.toTimeString
import helpers.ActivityUtils
import helpers.DateUtils2
import hms.HmsSdkHolder
import io.reactivex.disposables.CompositeDisposable
import j5.EndSessionEvent
import j5.PollCreatedEvent
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import listeners.ConfirmDialogListener
import live.hms.stats.PlayerEventsCollector
import live.hms.stats.PlayerStatsListener
import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStatsModel
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.sessionstore.HMSKeyChangeListener
import live.hms.video.sessionstore.HmsSessionStore
import live.hms.video.utils.SharedEglContext
import logging.AppLogger
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.FocusShape
import me.toptas.fancyshowcase.listener.DismissListener
import me.toptas.fancyshowcase.listener.OnCompleteListener
import me.toptas.fancyshowcase.listener.OnViewInflateListener
import model.HandRaiseStatus
import models.EndSessionRequest
import network.ConnectivityObserver
import network.NetworkStatus
import org.json.JSONObject
import org.webrtc.RendererCommon
import popup.StatsPopupWindow
import requests.EndLiveRequest
import schedulers.SchedulerProvider
import session.SessionManager
import storage.StorageVersionCheck
import t5.ChatMessageType
import t5.HmsInteractionController
import utils.BlockedPackagesChecker
import utils.ViewUtils
import viewmodel.LiveSessionViewModel
import xa.ChatConnection
import za.StartSessionRequest

/**
 * One activity plays several roles. It is the ExoPlayer listener, the MediaSource.Factory handed
 * to the player builder in initExoPlayer, the HMSUpdateListener passed to every HMSSDK.join call,
 * and the click listener that setClickListeners attaches to the control views.
 */
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory,
    HMSUpdateListener, View.OnClickListener {

    /**
     * Tracks the player's buffering state through setChatOpen: onPlayerStateChanged sets it true
     * on STATE_BUFFERING and false on STATE_READY.
     */
    private var isChatOpened: Boolean = false

    private var isRecording: Boolean = false

    private var isBuffering: Boolean = false

    /**
     * Holds the time-exceeded dialog built by showTimeExceedDialog. onEndLiveSessionResponse
     * dismisses it and getConfirmDialog exposes it.
     */
    private var confirmDialog: ConfirmDialog? = null

    // ExoPlayer
    private lateinit var simpleExoplayer: ExoPlayer

    /**
     * The last snackbar built by showSnackbar. It is paired with lastErrorMessage, so
     * onReconnected, restoreMediaAfterReconnect and isConnectivitySnackbarShown can tell which
     * message is on screen before they dismiss it.
     */
    private var snackbar: Snackbar? = null

    /**
     * applyExistingSession and applyExistingSessionV3 set this to the session's expected duration
     * plus 300.
     */
    private var lastStatsTime: Long = 0

    private var isPlayerReleased: Boolean = false

    private var isPlayerReady: Boolean = false

    private var isStreamStarted: Boolean = false

    /**
     * Rebuilt on each initExoPlayer call and handed to the new player, to setVideoQualities and to
     * the bitrate menu, so quality choices act on the selector of the player built last.
     */
    private lateinit var trackSelector: DefaultTrackSelector

    /**
     * Read by updateAudioControls and refreshMicState, which pass it to updateMicState.
     * onInternetStatusChanged and setRetryPending set it true for a student when the connection
     * drops, and the student branch of onJoin clears it.
     */
    private var isMicOn: Boolean = false

    private var streamId: String? = null

    /**
     * Holds the PARAM_IS_EXISTING_SESSION extra. getIntentData turns a missing value into "0", and
     * initiateSession sets "1" before a tutor rejoin. With "0", getIntentData reads the entity
     * extras, the join handlers apply allowHandraise to the hand-raise flags, and
     * onSessionStoreAvailable sets up a new session store. With "1", emitBatchEvent may post its
     * user count.
     */
    private var sessionId: String? = null

    /**
     * Checked by handleJoinHmsResponse: when the view model defers the join, initHmsSdk runs only
     * while this is true. initiateSession skips its poll resend and connected toast while it is
     * set, and onJoin clears it.
     */
    private var isReconnecting: Boolean = false

    /**
     * Queue of tutorial steps. showFancyShowCase adds to it and startQueue shows it. Every use
     * goes through ?., so all of them do nothing while it is null.
     */
    private var showcaseQueue: FancyShowCaseQueue? = null

    private var isPipEnabled: Boolean = false

    private var description1View: TextView? = null

    /**
     * Set through onPollStopped. While it is true, startSeekIncrementJob leaves the seek bar and
     * position label untouched.
     */
    private var isPollActive = false

    private var description2View: TextView? = null

    private var retryCount: Int = 0

    private var cta1TextView: TextView? = null

    /**
     * Expected session duration from the existing-session response. onSessionTimerUpdate compares
     * the remaining time against this value minus 5.
     */
    private var elapsedMillis = 0L

    private var layoutContainer: LinearLayout? = null

    private var ctaContainer: LinearLayout? = null

    /**
     * Set once in setupDependencies from the user type stored in DataManager. Nearly every flow
     * branches on it: tutors publish camera and mic and start HLS streaming, while students watch
     * the stream and raise hands.
     */
    private var isTutor = false

    private var cta2TextView: TextView? = null

    private var statusText: TextView? = null

    private var streamUrl: String? = null

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var compositeDisposable: CompositeDisposable

    @Inject
    lateinit var eventTracker: EventTracker

    /**
     * The poll currently on screen. setPollData and showPoll replace it, clearPollState drops it
     * unless the poll has ended, and submitPollAnswer and setPollResult read its id, session and
     * options.
     */
    private var createdPoll: CreatedPollData? = null

    /**
     * An answer chosen while offline. submitPollAnswer stores it, and a later initiateSession
     * resends it after 3 s if the answer is still pending.
     */
    private var pendingPollOption: OptionData? = null

    /**
     * Poll countdown started by startCountDownTimer(Long) through CountDownTick; clearPollState
     * cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Written by setHandRaiseClicked, the companion setHandRaised (true when the user scrubs
     * backwards), CancelHandRaiseListener and resetReconnecting. While it is true,
     * updateCameraOptionForTutor skips the camera switch.
     */
    private var isHandRaised = false

    /**
     * Set true when the end-call button is tapped and while the time bar is being scrubbed
     * (through setSessionEnding). shouldRejoinSession returns false while it is true, so no rejoin
     * starts.
     */
    private var isCallEnded = false

    /**
     * Written by the companion setVideoPaused. It decides the audio-only icon in
     * updateControlsVisibility and refreshAudioOnlyView, and it is passed to EndSessionActivity.
     */
    private var isAudioOnly = false

    private var screenShareTrack: HMSVideoTrack? = null

    private var token: String? = null

    /**
     * Entity type from the latest join response, forwarded to EndSessionActivity.
     */
    private var entityType: String? = null

    /**
     * Playback position that stopExoPlayer saves just before release. When not in replay mode,
     * initExoPlayer seeks back to it together with currentWindowIndex, so a restart resumes where
     * playback stopped (0 on the first start).
     */
    private var lastEventTime = 0L

    /**
     * Created only by setupPlayerStats, and only when an SDK instance exists, so
     * disposeStatsObservers checks isInitialized before removing its listener.
     */
    private lateinit var playerEventsCollector: PlayerEventsCollector

    /**
     * The tutor error dialog from createExitDialog, assigned in observeError. Its only button runs
     * onNegativeButton, which cleans up and closes the screen.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Rejoin dialog from createRejoinDialog. onJoinError, fallbackDialog and performCleanUp
     * (through getSessionDialog) use it; retry goes to onHmsErrorRetry and exit to onHmsErrorExit.
     */
    private var dialogTwo: AlertDialog? = null

    /**
     * Leave dialog from createLeaveDialog, shown to a tutor for response error code 2.
     */
    private var dialogThree: AlertDialog? = null

    private var chatConnection: ChatConnection? = null
    /**
     * Popup opened from the options (ivDots) button; hideOptionsMenu drops the reference.
     */
    private var statsPopupWindow: StatsPopupWindow? = null

    /**
     * Network-failure dialog, created once by observeInternetFlowNotWorkingDialog and shown when
     * the internet-flow live data emits true.
     */
    private var dialogFour: AlertDialog? = null

    /**
     * Inflated in onCreate and read almost everywhere through ?., so UI updates that run before
     * inflation do nothing instead of throwing. A few layout paths use !! on child ids and throw
     * instead.
     */
    private var binding: LiveSessionBinding? = null

    /**
     * Dismissed during performCleanUp through getReconnectDialog. All calls are null-safe.
     */
    private var reconnectDialog: AlertDialog? = null

    /**
     * Guards unbindService in stopScreenCapture; unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    private var isServiceBound = false

    /**
     * Created in onCreate from ViewModelProvider before getIntentData runs, because getIntentData
     * and nearly every later step store their state here.
     */
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var serviceConnection: ServiceConnection? = null

    /**
     * onCreate assigns a placeholder menu with no selector so the lateinit is always set.
     * onVideoSizeChanged replaces it with one bound to the current track selector the first time
     * the quality button is hidden.
     */
    private lateinit var bitratePopupMenu: BitratePopupMenu

    /**
     * Shared flag with several writers: setRecordingFlag (when the tutorial queue completes),
     * setPlaybackPaused, showTutorialShowcase when the overview was already seen, and goToLive,
     * which flips it back after resuming. setViewActive and onResume hide the controls while it is
     * set, and shouldResumePlayback returns it.
     */
    private var isPaused: Boolean = false

    /**
     * Tutor flag set when the internet drops. While it is set, initSession asks the view model to
     * reconnect instead of joining again, and onJoin restores camera and mic before clearing it.
     */
    private var isNoInternetShown: Boolean = false

    /**
     * onDestroy cleans up only while this and isSessionStarted are both false.
     */
    private var isActive = false

    /**
     * True when the existing-session data marks the session as web (isWeb == 1). initExoPlayer
     * then uses RESIZE_MODE_FILL instead of RESIZE_MODE_FIXED_WIDTH.
     */
    private var isFullScreenResize: Boolean = false

    private var isInRaiseHand: Boolean = false

    /**
     * Set through the companion setChatEnabled. updatePlayerProgress uses it to decide whether a
     * stream shorter than 60 s gets its real duration on the time bar.
     */
    private var isChatEnabled = false

    /**
     * Tutor status dialog. showHmsStatus creates it once and then only updates its text,
     * showDisconnectingProgress replaces it, and dismissProgressTimerFragment closes it.
     */
    private var progressTimerFragment: NewProgressTimerFragment? = null

    private var checkFloat = false

    /**
     * Keeps hideVideoBottomTopViews to one pending delayed hide. The delayed block resets it
     * through setNetworkPoor(false).
     */
    private var hidePending = false

    /**
     * Returned by the companion isSessionLive, which hideVideoBottomTopViews checks.
     */
    private var floatingContainer: Boolean = false

    private var errorFlag: Boolean = false

    private var reconnectTimer: CountDownTimer? = null

    /**
     * Sent inside every LiveClassEndedEvent posted by this activity.
     */
    private var endClassFlag = false

    /**
     * Set true when the start response fails with code 0, and reset in onJoin. While it is true,
     * endRoom exits without stopping HLS streaming and shouldRejoinSession returns false.
     */
    private var hasJoinedSession = false

    private var sessionTimer: CountDownTimer? = null

    /**
     * Camera lens index from PARAM_CAMERA_TYPE (0 when the extra is absent). buildTrackSettings
     * compares it with CameraSelector.LENS_FACING_BACK to choose the SDK camera, checkCameraFacing
     * updates it after a switch, and SettingsFragment receives it.
     */
    private var cameraFacingIndex: Int = -1

    /**
     * Passed unchanged to fetchExistingSessionV3 and createSession.
     */
    private var currentIndex = -1

    /**
     * Delay in milliseconds before hideVideoBottomTopViews acts, and before the full-screen system
     * UI flag is put back.
     */
    private var controlsHideDelayMs: Long = 7000L

    /**
     * When false, updateSeekControls may show the placeholder while forward seeking is
     * unavailable.
     */
    var isControlsVisible: Boolean = true

    /**
     * 0 for a tutor and 1 for a student, derived from isTutor in setupDependencies. It reaches the
     * view model, getUserType and the self participant built in onPublishStarted.
     */
    private var participantRole: Int = 1

    /**
     * The runtime permission list built in setupDependencies. checkPermission tests it and
     * requestPendingPermissions asks for it under request code 16.
     */
    private var pendingMessages: MutableList<String> = mutableListOf()

    private var customMessage: String = ""

    /**
     * The stream URL the player prepares. startPlayback sets it, and every retry and restart in
     * initExoPlayer's listeners reuses it.
     */
    private var defaultStreamUrl: String = ""

    /**
     * "HLS" makes preparePlayer build an HLS source; any other value builds a DASH source.
     */
    private var streamProtocol: String = "HLS"

    /**
     * Message of the snackbar last requested through showSnackbar, compared against string
     * resources to decide whether a connectivity snackbar is up.
     */
    private var lastErrorMessage: String = ""

    /**
     * Filled from DataManager in getIntentData. It becomes the participant name, the watermark
     * text and a field in the cleanup error report.
     */
    private var userName: String = ""

    private var isOverlayShown: Boolean? = false

    /**
     * Value of the PARAM_IS_AGORA extra (-1 when absent). It goes into error analytics,
     * fetchExistingSession, createSession and endLiveClass; getPollStatus also returns it.
     */
    private var isAgora: Int? = -1

    private var isPlaying: Boolean = true

    /**
     * Main-looper handler behind runDelayed and postDelayedTask, so their blocks run on the UI
     * thread even when posted from SDK callback threads.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * onSessionTimerUpdate shows the timer text only while this is 1.
     */
    private var layoutMode = 1

    private var sessionTitle: String? = ""

    private var currentPollIndex = -1

    private var batchName = ""

    /**
     * Poll results rebuilt by updatePollResults; onPollStarted resets the list when a new poll
     * starts.
     */
    private var pollResults: ArrayList<PollResultData> = arrayListOf()

    /**
     * The first initiateSession call starts the join through doAntMediaTask and clears this. Later
     * calls, such as after a permission grant, take the reconnect path.
     */
    private var isFirstLoad = true

    /**
     * Deep-link parameters parsed from the PARAM_LIST JSON in getIntentData. Its session id,
     * entity ids and entity name override the separate extras.
     */
    private var classParams = ParamList()

    /**
     * One LiveSessionRoomFragment instance, built on first use and reused each time the room panel
     * opens.
     */
    private val lazySessionHelper: Lazy<LiveSessionRoomFragment> =
        lazy {
            LiveSessionRoomFragment()
        }

    private val chatFragment: Lazy<ChatFragment> = lazy { ChatFragment() }

    /**
     * One TrialCourseLiveClassFragment instance shared by the course tab, the buy-course button
     * and the course-details observers.
     */
    private val lazyJoinHelper: Lazy<TrialCourseLiveClassFragment> = lazy { TrialCourseLiveClassFragment() }

    /**
     * HTTP-backed data source factory shared by the HLS source, the DASH source and
     * createMediaSource.
     */
    private val dataSourceFactory: Lazy<DefaultDataSourceFactory> = lazy {
        DefaultDataSourceFactory(this, null, DefaultHttpDataSource.Factory())
    }

    private val hideUiRunnable: Lazy<Runnable> = lazy {
        Runnable { hideLiveControls() }
    }

    /**
     * rejoinHMSSession does nothing while this is false. The companion setSessionStarted writes it
     * from the error-dialog handlers.
     */
    var isSessionStarted: Boolean = false

    var isObservingHandRaiseData = false

    /**
     * Reset to false by restartExoPlayer and by a student's resume.
     */
    var isPermissionCheckPending = false

    /**
     * Set true when a poll countdown starts (startCountDownTimer(Long)) or through setPollOpen.
     * While it is true, setPollData ignores new polls and setPollResultOnReJoin skips the results.
     */
    var isLandscape = false

    /**
     * Dismissed in onEndLiveSessionResponse when the end call returns.
     */
    var alertDialog2: AlertDialog? = null

    // UI components


    var isFullScreen2: Boolean = false

    @Inject
    lateinit var schedulerProvider: SchedulerProvider


    private var mMicOn: Boolean = false

    private var mFullScreen: Boolean? = false

    private var mControlsVisible: Boolean = true

    private var mPlaying: Boolean = false

    private var mPausedPlayer: Boolean = false

    private var mActive: Boolean = false

    private var mSessionId: String? = null

    /**
     * While true, onMetaDataRefresh skips its blocked-user hand-raise handling and its chat enable
     * and disable events.
     */
    private var noInternet = false

    private var mStatsVisible: Boolean = false

    /**
     * Assigned in getIntentData (empty string when the extra is absent). Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var whoCalledMe: String

    private var selectedOptionIndex: Int? = -1

    /**
     * Set in getIntentData, through setSessionToken, to the user id as text, and passed to
     * EndSessionActivity.
     */
    private var authToken: String? = null

    /**
     * When true, clearPollState keeps createdPoll so results can still show, and then resets this
     * flag.
     */
    var isPollEnded = false

    private var sessionStartTime: Long = 0

    @Inject
    lateinit var vmFactory: ViewModelFactory

    var isSwitched = false

    // A local host peer reports its own audio flag; otherwise the observed audio state is used (defaults to true).
    private val isHostAudioAllowed: Boolean

        get() = if (mLiveSessionViewModel.getHostPeer()?.isLocal == true) mLiveSessionViewModel.getHostPeer()?.isAudioOn == true else mLiveSessionViewModel.getHostPeer()?.audioState?.value ?: true

    /**
     * Room id passed to the view model's startSession for non-entity sessions.
     */
    private var roomId: Int? = -1

    /**
     * Live session id from the LIVE_SESSION_ID extra, overridden by PARAM_LIST's session id. While
     * it stays -1, initSession starts nothing. It is also the id sent when ending the class.
     */
    private var liveSessionId: Int = -1

    /**
     * onResume resets it to false. When it is true at timer end, onSessionTimerUpdate brings this
     * activity back to the front.
     */
    var isFullScreen: Boolean = false

    /**
     * Not part of the binding: setupShowcase points it at a showcase view's first call-to-action
     * row, and setSideMargins edits its margins.
     */
    private var bottomControls: LinearLayout? = null

    /**
     * Set true after an online poll answer and false when the answer is queued offline or a new
     * poll arrives.
     */
    var isAutoJoinPending: Boolean = false

    private var isPermissionRequested = false

    private var userTypeString: String? = null

    var questionID: String? = null

    private lateinit var qualityTextView: TextView

    private var isFabOpen = false

    private var isMute = false

    /**
     * Batch code from the existing-session response. showExitDialog sends it as the batch field of
     * its analytics event.
     */
    private var chatInput: String? = ""

    private var isTutorMode = false

    /**
     * Window index that stopExoPlayer saves and initExoPlayer seeks back to, together with
     * lastEventTime.
     */
    private var currentWindowIndex: Int = 0


    /**
     * When true, disposeStatsObservers removes the SDK's RTC stats observer without checking the
     * session type.
     */
    private var isHmsPlayback = false

    /**
     * Set in onStop for a student whose player exists and who is not in WebRTC. onStart then
     * builds the player again and clears it.
     */
    private var isStopped = false

    /**
     * Stream URL from the join response. initHmsSdk starts student playback from it, and
     * onRoomUpdate only looks up a URL from the room's HLS state while this is empty.
     */
    var hlsUrl2: String? = null

    /**
     * Three-second timer from startCountDownTimer(); showStatusOverlay cancels and restarts it, so
     * only the latest overlay's timer finishes.
     */
    var countDownTimer3: CountDownTimer? = null


    /**
     * Three-second timer from startHideTimer; hideLiveControls cancels and restarts it.
     */
    var countDownTimer2: CountDownTimer? = null

    /**
     * The single ChatFragment that getChatFragment returns. onUnreadCountChanged checks its
     * visibility to decide between a badge and a reset.
     */
    private val chatFragmentInitializer by lazy {
        ChatFragment()
    }

    private var isVideoStarted = false

    private var isSessionEnded = false

    private var llContainer: LinearLayout? = null

    // Set once the user has seeked backwards in the stream
    var hasSeekedBack: Boolean = false

    var isStarted = false

    var currentPosition = -1

    var isShown = false

    var tvMessage: TextView? = null

    var delayMillis = 7000L

    var lastMessage = ""

    private var isFlagged = false

    /**
     * Starts true. The first onResume clears it and returns right after super.onResume(); the flag
     * takes part in nothing else.
     */
    private var isCaptionsEnabled: Boolean = true

    /**
     * Entity id from PARAM_ENTITY_ID for a new session, or the first of classParams.entityIds when
     * PARAM_LIST is present.
     */
    private var entityId: Int = -1

    private var controlsLayout: LinearLayout? = null

    private var tvTitle: TextView? = null

    private var tvSubtitle: TextView? = null

    @Inject
    lateinit var mEventTracker: EventTracker

    var screenType: String? = null

    private var isMicEnabled: Boolean = false

    private var currentMessage = ""

    /**
     * observeParticipantCount shows the raw count for a trial class and subtracts one otherwise.
     */
    private var isTrialClass: Boolean? = false

    private var titleView: TextView? = null

    /**
     * When true, onJoinSessionResponse shows the joining toast and updates the loaders.
     */
    private var isHost: Boolean = false

    private var itemList: List<String> = ArrayList()

    /**
     * Connection passed to unbindService in stopScreenCapture, which reads it only while
     * isServiceBound is true.
     */
    private lateinit var mConnection: ServiceConnection

    private var containerLayout: LinearLayout? = null

    private var startTimeMillis: Long = 0

    private var isInitialized = false

    private var isLoaded = false

    /**
     * One PollsFragment built on first use; the pollsFragment getter returns it to the poll tabs,
     * the badges and the result code.
     */
    private val internalHelper by lazy { PollsFragment() }

    val pollsFragment: PollsFragment
        get() = internalHelper

    /**
     * Both rows take the visibility that ViewUtils.toVisibility gives for the flag, so top and
     * bottom controls always change together. postHandRaiseUpdate and showPlaybackControls reach
     * this method.
     */
    fun setControlsVisibility(showControls: Boolean) {
        binding?.layoutPlayerControls?.let {
            it.topControls.visibility = ViewUtils.toVisibility(showControls)
            it.bottomControls.visibility = ViewUtils.toVisibility(showControls)
        }
    }

    /**
     * Only a result whose text contains "success" counts. Anything else, null included, is ignored
     * without any message. The retry count is written back with the value the view model just
     * returned.
     */
    fun onSuccessResult(result: String?) {
        if (result != null && result.contains("success")) {
            onStartSessionResponse()
            startFloatingAnimation()
            mLiveSessionViewModel.getLiveRetryCount()?.let {
                mLiveSessionViewModel.updateLiveRetryCount(it)
            }
        }
    }

    /**
     * Applies the join data first, so the stream key, token and flags are set before the start
     * call. The start request goes out only when the response carries an HLS URL.
     */
    fun onJoinHmsSessionSuccess(joinHmsSessionResponseV3: JoinHmsSessionResponseV3) {
        handleJoinHmsResponse(joinHmsSessionResponseV3)
        if (ViewUtils.isNotEmpty(joinHmsSessionResponseV3.data.hms.hlsUrl)) {
            startSession()
        }
    }

    /**
     * A null response skips both steps. A response without an HLS URL still updates the view model
     * and joins the SDK, but does not call startSession.
     */
    fun onJoinHmsSessionResponse(response: JoinHMSSessionResponseModel?) {
        response?.let {
            onJoinSessionResponse(it)
        }
        if (response != null && ViewUtils.isNotEmpty(response.data.hlsUrl)) {
            startSession()
        }
    }

    fun showPausedMessage() {
        binding?.tvPausedMessage?.text = resources.getText(R.string.you_paused_video)
        binding?.tvPausedMessage?.visibility = View.VISIBLE
    }

    fun showMicDisabledToast() {
        showGenericCustomToast(
            getString(R.string.mic_disabled), R.drawable
                .ic_new_microphone_toast_off
        )
    }

    /**
     * Bound to the overview step's first call-to-action. It cancels the whole queue, not only the
     * current step.
     */
    fun onShowcaseNextClick(view: View) {
        showcaseQueue?.cancel()
    }

    /**
     * Enables forward seeking when a 10 s jump stays inside a known duration, or when the caller
     * allows live forward seeking. For example, at 50 000 ms of a 120 000 ms stream the target 60
     * 000 is inside, so the button is enabled; with a 55 000 ms duration it is disabled unless
     * canSeekLiveForward is true. A null position falls back to the player's own position, and the
     * method returns at once while no player exists.
     */
    fun updateSeekControls(position: Long?, canSeekLiveForward: Boolean) {
        if (!::simpleExoplayer.isInitialized) return
        val player = simpleExoplayer

        val currentPos = position ?: player.currentPosition
        binding?.layoutPlayerControls?.let { ui ->
            ViewUtils.show(ui.tvDuration)
            val forwardTarget = currentPos + 10_000L
            val forwardEnabled = (forwardTarget < player.duration && player.duration != 0L) || canSeekLiveForward
            ui.tvSeekAvailable.visibility = ViewUtils.toVisibility(forwardEnabled)
            ui.tvSeekUnavailable.visibility = ViewUtils.toVisibility(!forwardEnabled)
            ui.btnSeekForward.isEnabled = forwardEnabled
            ui.btnSeekForward.alpha = if (forwardEnabled) 1.0f else 0.5f
            setPlaceholderVisible(!forwardEnabled && !isControlsVisible)
        }

    }

    fun onShowcaseSkipClick(view: View) {
        showcaseQueue?.current?.hide()
    }

    /**
     * Hides the overlay layout and, when the view model allows forward seeking, restores full
     * opacity on the seek-available label.
     */
    fun refreshOverlayViews() {
        binding?.layoutOverlay?.root?.let { ViewUtils.hide(it) }
        if (mLiveSessionViewModel.isSeekForwardAllowed()) {
            binding?.layoutPlayerControls?.tvSeekAvailable?.alpha = 1f
        }
    }

    /**
     * When the full-screen flag is missing from the reported flags, the bitwise test gives 0 and
     * the flag is put back after controlsHideDelayMs (7000 ms). Status bars revealed by a swipe
     * therefore hide again after that delay.
     */
    fun setSystemUiVisibilityChanged(visibility: Int) {
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            runDelayed({
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }, controlsHideDelayMs)
        }
    }

    /**
     * With unread messages and the chat panel closed, the badge shows the count capped as "99+"
     * (150 shows "99+", 42 shows "42"). With the chat open, SessionManager's counter is reset
     * instead. A count of 0 or less hides the badge and the stream status views.
     */
    fun onUnreadCountChanged(count: Int) {
        if (count > 0) {
            if (!getChatFragment().isVisible) {
                binding?.tvUnreadCount?.let { ViewUtils.show(it) }
                if (count > 99) {
                    binding?.tvUnreadCount?.text = (99).toString() + "+"
                    setBadgeText("99+")
                } else {
                    binding?.tvUnreadCount?.text = count.toString()
                    setBadgeText(count.toString())
                }
            } else {
                SessionManager.getInstance().resetUnreadCount()
            }
        } else {
            if (count > 99) {
                binding?.tvUnreadCount?.text = (99).toString() + "+"
            } else {
                binding?.tvUnreadCount?.text = count.toString()
            }
            binding?.tvUnreadCount?.let { ViewUtils.hide(it) }
            hideStreamViews(true)
        }
    }

    /**
     * An empty or null message becomes the generic retry text. Tutors get it in the blocking exit
     * dialog, and students get it in the tutor banner's name field.
     */
    fun onErrorMessage(message: String?) {
        val errorMessage = if (message.isNullOrEmpty()) {
            getString(R.string.something_went_wrong_try_again)
        } else {
            message
        }
        if (isTutor) {
            alertDialog?.setMessage(errorMessage)
            alertDialog?.show()
        } else {
            setupTutorBanner(errorMessage)
        }
    }

    /**
     * Maps the response code to a message. Code 0 also sets hasJoinedSession, which onJoin later
     * resets. For students, bindTopBanner receives the code, so the banner's action button retries
     * the matching step through onControlClicked: 0 joins the HMS session, 1 starts the session
     * and 2 ends it. Other codes do nothing.
     */
    fun onSessionResponseError(responses: ErrorResponses) {
        when (responses.code) {
            0 -> {
                hasJoinedSession = true
                if (isTutor) {
                    alertDialog?.setMessage(getString(R.string.failed_to_join_the_live_session))
                    alertDialog?.show()
                    dismissProgressTimerFragment()
                } else {
                    val message = if (ViewUtils.isNotEmpty(responses.message)) {
                        responses.message!!
                    } else {
                        getString(R.string.failed_to_start_the_live_session)
                    }
                    bindTopBanner(responses.code, message)
                }

            }

            1 -> {
                if (isTutor) {
                    alertDialog?.setMessage(getString(R.string.failed_to_start_the_live_session))
                    alertDialog?.show()
                    dismissProgressTimerFragment()
                } else {
                    bindTopBanner(responses.code, getString(R.string.failed_to_start_the_live_session))
                }
            }

            2 -> {
                if (isTutor) {
                    dialogThree?.setMessage(getString(R.string.failed_to_end_the_live_session))
                    dialogThree?.show()
                    dismissProgressTimerFragment()
                } else {
                    bindTopBanner(responses.code, getString(R.string.failed_to_start_the_live_session))

                }
            }
        }


    }

    /**
     * Errors from the join request go to the rejoin dialog, whose retry button ends and cleans up
     * the session and whose exit button closes the screen.
     */
    fun onJoinError(message: String?) {
        val errorMessage = if (message.isNullOrEmpty()) {
            getString(R.string.something_went_wrong_try_again)
        } else {
            message
        }
        dialogTwo?.setMessage(errorMessage)
        dialogTwo?.show()
    }

    fun dismissSnackbar() {
        snackbar?.let { if (it.isShown) it.dismiss() }
    }

    fun onCloseClick(view: View) {
        closeScreen()
    }

    /**
     * Uses the same shared HTTP data source factory as the HLS path.
     */
    fun buildDashMediaSource(dashUri: Uri): DashMediaSource {
        AppLogger.d(TAG, "buildDashMediaSource: ")

        val mediaItem = MediaItem.Builder().setUri(dashUri).build()
        return DashMediaSource.Factory(getDataSourceFactory()).createMediaSource(mediaItem)
    }

    /**
     * Called from onJoin when a tutor rejoins after a drop. It dismisses only the no-internet
     * snackbar, reapplies the camera and mic choices saved in the view model's AV settings, and
     * flips the holder's reconnect flag (it toggles rather than sets it).
     */
    private fun restoreMediaAfterReconnect() {

        hideReconnectingView()
        if (snackbar?.isShown == true && lastErrorMessage == getString(R.string.no_internet_error))
                snackbar?.dismiss()

        mLiveSessionViewModel.updateCamera(mLiveSessionViewModel.getAvSettings().cam)
        mLiveSessionViewModel.updateMic(mLiveSessionViewModel.getAvSettings().mic)
        HmsSdkHolder.setReconnectFlag(!HmsSdkHolder.getReconnectFlag())
    }

    /**
     * Despite its parameter name it writes isPaused. startQueue calls it with true when the
     * tutorial queue completes.
     */
    fun setRecordingFlag(enabled: Boolean) {
        isPaused = enabled
    }

     /**
      * Stops the HLS player only when the view model reports HLS playback, so a student already on
      * WebRTC keeps its state. initWebRtc is guarded and initialises the renderer only once.
      */
     private fun switchToHandRaiseView() {
        AppLogger.d("@@LiveSessionActivity", "switchViewToWebRtc: isWebRtc requested:")
        lifecycleScope.launch {
            if (mLiveSessionViewModel.isHlsPlaying())
                stopExoPlayer()
            initWebRtc()
            binding?.webRtcRenderer?.show()
            binding?.layoutToolbar?.ivHandRaise?.show()
            binding?.layoutToolbar?.tvHandRaise?.hide()
        }
    }

    /**
     * Chunkless preparation lets the player prepare from playlist information without first
     * loading media segments, which shortens the start of a live stream.
     */
    fun buildHlsMediaSource(uri: Uri): HlsMediaSource {
        AppLogger.d("@@LiveSessionActivity", "buildHLSMediaSource: ")
        val mediaItem: MediaItem = MediaItem.Builder().setUri(uri).build()

        return HlsMediaSource.Factory(dataSourceFactory.value).setAllowChunklessPreparation(true).createMediaSource(mediaItem)
    }

    private fun getTrialCourseFragment(): TrialCourseLiveClassFragment {
        return lazyJoinHelper.value
    }

    private fun isPortraitMode(): Boolean {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        AppLogger.d("@@LiveSessionActivity", "isPortraitMode: $isPortrait")
        return isPortrait
    }

    /**
     * The waiting views, connected toast and control wiring run only when isAlreadyConnected() is
     * false, so a repeated success response after a reconnect only refreshes state.
     * isNoInternetShown is cleared just before the check, so startRecording follows in the shown
     * code.
     */
    private fun onStartSessionResponse() {
        AppLogger.d("@@LiveSessionActivity", "onStartSessionResponse: ")
        if (mLiveSessionViewModel.isAlreadyConnected().not()) {
            binding?.layoutWaiting?.visibility = View.GONE
            binding?.tvWaiting?.visibility = View.GONE
            hideProgress()
            showConnectedToastMessage(getString(R.string.connected))
            setupSessionControls()
        }

        mLiveSessionViewModel.setSessionStarted(true)
        mLiveSessionViewModel.setSessionPaused(false)
        isNoInternetShown = false
        mLiveSessionViewModel.setReconnecting(false)
        AppLogger.d("session recording ", mLiveSessionViewModel.getRecordingStatus())
        if (!isNoInternetShown) {
            mLiveSessionViewModel.startRecording()
        }

        mLiveSessionViewModel.onSessionStarted()
        AppLogger.d("@@LiveSessionActivity", "hybrid: ".plus(mLiveSessionViewModel.isHybrid()) + ";hideCount: ".plus(mLiveSessionViewModel.shouldHideCount()))
        AppLogger.d("@@LiveSessionActivity", "polling required: ".plus(mLiveSessionViewModel.isHybrid() && (mLiveSessionViewModel.shouldHideCount().not())))
        // The 5 s status polling runs only for hybrid sessions whose student count is not hidden.
        if (mLiveSessionViewModel.isHybrid() && (mLiveSessionViewModel.shouldHideCount().not())) {
            // Polls every 5 seconds; the loop ends when the scope is cancelled during delay.
            lifecycleScope.launch {
                while (NonCancellable.isActive) {
                    mLiveSessionViewModel.pollSessionStatus()
                    delay(5000)
                }
            }
        }
    }

    /**
     * The bar runs from 0 to 10 and starts at the stored volume. Dragging to 0 snaps back to 1 and
     * stores 1.0, so the host never goes fully silent; for example, dropping the thumb at 0 leaves
     * progress 1 and volume 1.0. The value is applied only when the host track is a remote audio
     * track.
     */
    private fun setupSeekBar() {
        AppLogger.d("@@LiveSessionActivity", "setSeekBar: ")
        binding?.layoutVolume?.seekBarVolume?.max = 10
        binding?.layoutVolume?.seekBarVolume?.progress = mLiveSessionViewModel.getVolume().toInt()
        binding?.layoutVolume?.seekBarVolume?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                AppLogger.d("@@LiveSessionActivity", "seek value: $progress")
                if (progress == 0) {
                    binding?.layoutVolume?.seekBarVolume?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else mLiveSessionViewModel.setVolume(progress.toDouble())
                val track = mLiveSessionViewModel.getHostTrack() as? HMSRemoteAudioTrack
                track?.setVolume(mLiveSessionViewModel.getVolume())
                updateVolumeIndicator(mLiveSessionViewModel.getVolume().toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    /**
     * The timer is cancelled first so it cannot fire on a cleared poll. When the poll has ended,
     * createdPoll and the view model's poll survive for the results display and the isPollEnded
     * flag is reset instead.
     */
    fun clearPollState() {
        countDownTimer?.cancel()
        if (!isPollEnded) {
            createdPoll = null
            mLiveSessionViewModel.setCreatedPoll(null)
        }
        pendingPollOption = null
        mLiveSessionViewModel.setPollActive(false)
        if (isPollEnded) isPollEnded = false
    }

    /**
     * The check runs in a new MainScope, not lifecycleScope, so leaving the screen does not cancel
     * it.
     */
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched")
        super.onBlockedPackagesFetched(blockedPackages)
        MainScope().launch {
            val blockedPackagesChecker = BlockedPackagesChecker(this@LiveSessionActivity)
            blockedPackagesChecker.checkPackages(
                blockedPackages, BlockedPackagesCheckCallback(
                    this, this@LiveSessionActivity
                )
            )
        }
    }

    /**
     * Gathers every extra before starting EndSessionActivity. The toolbar title becomes the
     * description; with a missing view, toString() of null gives the text "null". The sessionId
     * argument carries the view model's session id, the id argument carries liveSessionId, and the
     * batch id is the first deep-link entity id.
     */
    private fun startEndSessionActivity() {
        val liveClassChatInput = binding?.layoutToolbar?.tvTitle?.text.toString()
        val stopTitle = mLiveSessionViewModel.getLiveCourseDetails()?.details?.name ?: ""
        val stopDescription = mLiveSessionViewModel.getLiveCourseDetails()?.details?.description ?: ""
        val imageUrl = mLiveSessionViewModel.getLiveCourseDetails()?.details?.imageUrl ?: ""
        val stopUploadedImages = mLiveSessionViewModel.getSessionId()
        val stopIsTutor = isTutor
        val stopPaymentsEnabled = mLiveSessionViewModel.isPaymentEnabled()

        val stopIsAudioOnly = isAudioOnly
        val stopSessionId = liveSessionId
        val stopWhoCalledMe = whoCalledMe
        val stopOptionSelected = selectedOptionIndex
        val stopBatchId = classParams.entityIds?.firstOrNull()
        val stopAuthToken = authToken
        val stopEntityType = entityType
        val stopWhiteBoardWindowId = dataManager.getWhiteboardId()
        val stopIsWhiteBoardShared = mLiveSessionViewModel.isWhiteBoardShared()
        val stopTime = mLiveSessionViewModel.isTimerEnabled()
        startActivity(
            EndSessionActivity.createIntent(
                activity = this,
                sessionId = stopUploadedImages,
                isTutor = stopIsTutor,
                paymentEnabled = stopPaymentsEnabled,
                isAudioOnly = stopIsAudioOnly,
                description = liveClassChatInput,
                id = stopSessionId,
                whoCalledMe = stopWhoCalledMe,
                selectedOption = stopOptionSelected,
                batchId = stopBatchId,
                authToken = stopAuthToken,
                entityType = stopEntityType,
                whiteboardId = stopWhiteBoardWindowId,
                isWhiteBoardShared = stopIsWhiteBoardShared,
                title = stopTitle,
                subTitle = stopDescription,
                imageUrl = imageUrl,
                time = stopTime,
                svpSessionData = mLiveSessionViewModel.getSvpSessionData()
            )
        )
    }

    /**
     * userName is the signed-in user's name, set in getIntentData.
     */
    fun getUserName(): String {
        return userName
    }

    /**
     * Builds a throwaway showcase with the role's showOnce id only to ask the library whether that
     * step was already shown. Just one of the two blocks runs, since isTutor picks it.
     */
    fun isSideOverviewShowcaseSeen(): Boolean {
        var isSeen = false
        if (isTutor) {
            val fancyShowCaseView = FancyShowCaseView.Builder(this).showOnce(getString(R.string.openvidu_showcase_tutor_overview_id)).build()
            if (fancyShowCaseView.isShownBefore()) {
                isSeen = true
            }
        }
        if (!isTutor) {
            val fancyShowCaseView = FancyShowCaseView.Builder(this).showOnce(getString(R.string.openvidu_showcase_student_overview_id)).build()
            if (fancyShowCaseView.isShownBefore()) {
                isSeen = true
            }
        }

        return isSeen
    }

    /**
     * Returns with a toast only when hand raise is both disallowed and disabled. Then an existing
     * request opens the cancel dialog. A viewer more than 10 s behind the stream end gets a
     * confirmation first, because the request moves them back to live. For example, position 30
     * 000 ms with duration 50 000 ms gives 40 000 < 50 000, so the dialog appears. Otherwise the
     * request is sent at once.
     */
    fun handleRaiseHand(enabled: Boolean) {
        if (mLiveSessionViewModel.isHandRaiseAllowed().not() && mLiveSessionViewModel.isHandRaiseEnabled().not()) {
            showGenericCustomToast(getString(R.string.tutor_has_disabled_the_handraise), R.drawable.ic_new_hand_raise_message)
            return
        }
        when {
            mLiveSessionViewModel.isHandRaised() -> {
                //cancel
                showCancelHandRaiseDialog(enabled)
            }
            // Requires an ExoPlayer session and a built player before reading its position.
            mLiveSessionViewModel.isExoPlayerSession() && ::simpleExoplayer.isInitialized && simpleExoplayer.currentPosition + 10000 < simpleExoplayer.duration -> {
                //prompt
                showRaiseHandDialog()
            }
            else -> {
                //request
                requestHandRaise()
            }
        }

    }

    /**
     * Despite its name, this changes the player controls' visibility, on the UI thread so SDK
     * callbacks can call it.
     */
    fun postHandRaiseUpdate(enabled: Boolean) {
        runOnUiThread {
            setControlsVisibility(enabled)
        }
    }

    fun finishWithRequiredPermission() {
        val message = getString(R.string.required_permission)
        genericToastMessage(message, Toast.LENGTH_LONG)
        finish()
    }

    /**
     * Registers a new observer on each call, so repeated starts add more callbacks to
     * onSuccessResult. Entity sessions start by entity name and liveSessionId; the others use
     * liveSessionId, sessionId and roomId.
     */
    fun startSession() {
        AppLogger.d("@@LiveSessionActivity", "callStartSession: ")
        mLiveSessionViewModel.getStartSessionResponse().observe(this) { onSuccessResult(it) }
        if (mLiveSessionViewModel.isEntitySession()) {
            val entityName = classParams.entityName
            mLiveSessionViewModel.startEntitySession(StartSessionRequest(entityName, liveSessionId))
        } else {
            mLiveSessionViewModel.startSession(liveSessionId, sessionId, roomId)
        }
    }

    fun getUserType(): Int {
        return participantRole
    }

    fun isLiveSessionFragmentShowing(): Boolean {
        var isShowing = false
        binding?.let {
            isShowing = (it.flLiveSessionFragment?.isVisible == true)
        }
        AppLogger.d("@@LiveSessionActivity", "isShowingLiveSessionFragment: $isShowing")
        return isShowing
    }

    /**
     * A visible fit-screen layout switches to full screen, otherwise back to fit. Double taps and
     * the aspect-ratio buttons both go through here.
     */
    fun toggleAspectRatio() {
        AppLogger.d("@@LiveSessionActivity", "onTapAspectRatioFullScreen: ")

        val status = binding?.let {
            it.layoutFitScreen?.isVisible == true
        } ?: false

        if (status) {
            setFullScreenView()
        } else {
            setFitScreenView()
        }
    }

    fun finishWithSettingsPermission() {
        val message = getString(R.string.enable_permissions_from_settings)
        genericToastMessage(message, Toast.LENGTH_SHORT)
        finish()
    }

    /**
     * The width and height arguments are ignored. After 100 ms, while the session is live, the
     * player frame's height becomes 0.56 of its current width; for example, 1080 px wide gives 604
     * px high. The delay lets a layout pass assign the new width first.
     */
    fun resizeExoView(width: Int, height: Int) {
        runDelayed({
            AppLogger.d("@@LiveSessionActivity", "handleExoViewAspectRatio: ")
            if (isSessionInProgress()) {
                val currentWidth = binding?.flExoPlayer?.width
                AppLogger.d("@@LiveSessionActivity", "handleExoViewAspectRatio: currentWidth: $currentWidth")
                if (currentWidth != null) {
                    AppLogger.d("@@LiveSessionActivity", "handleExoViewAspectRatio: setting ht to: ${(currentWidth * 0.56).toInt()}")
                    // 0.56 keeps the player container close to a 16:9 ratio
                    binding?.flExoPlayer?.let {
                        val lp = it.layoutParams as ConstraintLayout.LayoutParams
                        lp.height = (currentWidth * 0.56).toInt()
                        it.layoutParams = lp
                    }
                }
            }
        }, 100)
    }

    /**
     * True only while a snackbar is showing one of the three connectivity messages; any other
     * snackbar text returns false.
     */
    fun isConnectivitySnackbarShown(): Boolean {
        return (snackbar?.isShown == true && lastErrorMessage == getString(R.string.waiting_for_video))
                || (snackbar?.isShown == true && lastErrorMessage == getString(R.string.no_internet_error))
                || (snackbar?.isShown == true && lastErrorMessage == getString(R.string.tutor_facing_connectivity_issues))
    }

    fun pausePlayer() {
        AppLogger.d("@@LiveSessionActivity", "pausePlayer: ")
        if (this::simpleExoplayer.isInitialized) {
            simpleExoplayer.playWhenReady = false
        }
    }

    /**
     * Needs setupShowcase to have assigned bottomControls and layoutContainer first, because the
     * casts throw on a null view. Setting startToStart to -1 removes the container's start
     * constraint, so its 180 dp right margin positions it.
     */
    fun setSideMargins() {
        val bottomParams = bottomControls?.layoutParams as ConstraintLayout.LayoutParams
        bottomParams.leftMargin = ImageUtils.convertDpToPixel(180f, this).roundToInt()
        bottomControls?.layoutParams = bottomParams
        val containerParams = layoutContainer?.layoutParams as ConstraintLayout.LayoutParams
        containerParams.startToStart = -1
        containerParams.rightMargin = ImageUtils.convertDpToPixel(180f, this).roundToInt()
        layoutContainer?.layoutParams = containerParams
    }

    /**
     * True hides the muted-mic icon and refreshes the overlays; false shows the icon.
     * onMetaDataRefresh passes metaData.mic, and refreshAudioOnlyView passes isAudioOnly.
     */
    fun setAudioIconVisible(isVisible: Boolean) {
        if (isVisible) {
            binding?.ivMuteMic?.hide()
            refreshOnUiThread()
        } else {
            binding?.ivMuteMic?.show()
        }
    }

    /**
     * Posted to run after the current message. It changes only a student's icon, and only when a
     * hand raise is active, hand raise is not allowed, and the fit-screen layout is visible.
     */
    fun resetRaisedHandIcon() {
        runDelayed({
            if (!isTutor) {
                if (mLiveSessionViewModel.isHandRaiseActive() && mLiveSessionViewModel.isHandRaiseAllowed().not()) {
                    val status = (binding?.layoutFitScreen?.isVisible == true)
                    if (status) {
                        binding?.ivRaisedHand?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_new_hand_raised_disabled,
                                theme
                            )
                        )
                    }
                }
            }
        }, 0)
    }

    /**
     * 0 shows the speaker-off icon; any other value shows speaker-on.
     */
    fun setSpeakerIcon(requestId: Int) {
        binding?.layoutPlayerControls?.ivMuting?.apply {
            if (requestId == 0) {
                setImageDrawable(ContextCompat.getDrawable(this@LiveSessionActivity, R.drawable.ic_new_speaker_off))
            } else {
                setImageDrawable(ContextCompat.getDrawable(this@LiveSessionActivity, R.drawable.ic_new_speaker_on))
            }
        }
    }

    fun isTutor(): Boolean {
        return isTutor
    }

    /**
     * The whole teardown runs through runDelayed, which drops the block when the activity is
     * already finishing. A call made after finish(), such as from a finishing activity's
     * onDestroy, therefore does nothing. The first block that runs ends with finish(), so later
     * scheduled calls are dropped too. The tutor path disposes the WebRTC view; the student path
     * stops and releases the player. Then the room is left, the mic state is reset, dialogs close
     * and the Rx subscriptions are disposed. Any exception is reported to analytics, and the
     * screen still finishes.
     */
    fun performCleanUp(delay: Long) {
        AppLogger.d("@@LiveSessionActivity", "performCleanUp")
        runDelayed({
            try {
                if (isTutor) {
                    setVideoPaused(this@LiveSessionActivity, true)
                    releaseTutorResources()
                }
                if (!isTutor && this::simpleExoplayer.isInitialized) {
                    simpleExoplayer.playWhenReady = false
                    simpleExoplayer.stop()
                    simpleExoplayer.clearMediaItems()
                    simpleExoplayer.clearVideoSurface()

                    simpleExoplayer.release()

                    binding?.playerView?.player = null
                    binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                }
                // Leaving here covers both roles. The player release above must come first,
                // because releaseResources calls stopExoPlayer again and is guarded only by
                // isInitialized.
                HmsSdkHolder.getSdk()?.leave()
                // setAudioEnabled and setAudioOn both call updateMicState(true), so a tutor gets
                // the mic-enabled toast and an SDK mic update twice during cleanup.
                setAudioEnabled(true)
                getSessionDialog()?.dismiss()
                getReconnectDialog()?.dismiss()
                releaseResources()
                if (Build.VERSION.SDK_INT >= 29) {
                    releaseAndroidQResources()
                }

                setAudioOn(true)
                mLiveSessionViewModel.setSessionJoined(false)
                setNoInternetShown(this@LiveSessionActivity, false)
                if (!compositeDisposable.isDisposed) {
                    compositeDisposable.dispose()
                }
                mLiveSessionViewModel.setSessionStarted(false)
                mLiveSessionViewModel.clearSessionData()
                if (!isTutor) {
                    releaseStudentResources()
                }
                finish()
            } catch (e: Exception) {
                AppLogger.e("@@LiveSessionActivity", "cleanup_exception: $e")
                val args = Bundle()
                // The report uses getCurrentIndex (liveSessionId) as the session id and the user
                // name under the "URL" key.
                args.putString("liveSessionID", getCurrentIndex().toString())
                args.putString("methodName", "performCleanUp()")
                args.putString("URL", getUserName())
                args.putString("userType", getUserType().toString())
                e.printStackTrace()
                args.putString("error", e.toString())

                mLiveSessionViewModel.logEvent(this@LiveSessionActivity, "cleanup_exception", args)
                finish()
            } finally {
                // Clearing the store runs on both the success and the failure path, so the view
                // model is cleared before the activity finishes.
                viewModelStore.clear()
            }

        }, delay)
    }

    /**
     * True hides the camera-off icon, false shows it.
     */
    fun setVideoIconVisible(isVisible: Boolean) {
        if (isVisible) {
            binding?.ivMuteCamera?.hide()
        } else {
            binding?.ivMuteCamera?.show()
        }
    }

    /**
     * The video gets square corners only when both the side fragment container and the fit-screen
     * layout are gone; otherwise the corners are rounded.
     */
    fun updateLayoutVisibility() {
        toggleAspectRatio()
        val status = binding?.let {
            it.flLiveSessionFragment?.isGone == true
        } ?: false
        val status2 = binding?.let {
            it.layoutFitScreen?.isGone == true
        } ?: false

        if (status && status2) {
            setVideoRoundCorners(false)
        } else {
            setVideoRoundCorners(true)
        }
    }


    /**
     * Chooses the V3 or legacy response observer before the request goes out, so the reply reaches
     * the matching handler. Each call registers another observer.
     */
    fun joinHmsSession() {
        AppLogger.d("@@LiveSessionActivity", "call: joinHMSSession: isTutor: $isTutor")
        mLiveSessionViewModel.initJoinHmsSession()
        if (mLiveSessionViewModel.isJoinHmsSessionV3Enabled())
            mLiveSessionViewModel.getJoinHmsSessionResponseV3().observe(this@LiveSessionActivity) { onJoinHmsSessionSuccess(it) }
        else
            mLiveSessionViewModel.getJoinHmsSessionResponse().observe(this@LiveSessionActivity) { onJoinHmsSessionResponse(it) }
        mLiveSessionViewModel.joinHmsSession(classParams)
    }

    /**
     * Portrait pins the video container to the top of the parent at 40% of the height, with the
     * secondary container below the bottom controls. Landscape lets the video fill the height to
     * the left of the side container with 13 dp margins, and gives the secondary container 40% of
     * the width on the right. Both finish by re-running the player frame resize and the audio icon
     * logic.
     */
    fun handleOrientationChanges(isPortraitRequested: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")
        if (isPortraitRequested) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            binding?.bottomControls?.tvBottom?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
            binding?.bottomControls?.tvBottomFullScreen?.setBackgroundResource(0)
            if (mLiveSessionViewModel.isHlsSession())
                binding?.bottomControls?.tvBottomFullScreen?.show()

            binding?.rlSession?.show()
            binding?.videoContainer?.let { videoContainer ->
                (videoContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // These !! calls need binding and clParent to be present. A missing view
                    // throws here.
                    startToStart = binding?.clParent?.id!!
                    topToTop = binding?.clParent?.id!!
                    bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                    endToStart = ConstraintLayout.LayoutParams.UNSET
                    height = 0
                    width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    matchConstraintPercentHeight = 0.4f
                    setMarginStart(0)
                    setMarginEnd(0)
                    topMargin = 0
                    bottomMargin = 0
                }.run {
                    videoContainer.layoutParams = this
                }
            }

            binding?.bottomControls?.root?.visibility = View.VISIBLE
            binding?.secondaryContainer?.let { secondaryContainer ->
                (secondaryContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    bottomToBottom = binding?.clParent?.id!!
                    endToEnd = binding?.clParent?.id!!
                    startToStart = binding?.clParent?.id!!
                    topToBottom = binding?.bottomControls?.root?.id!!
                    topToTop = ConstraintLayout.LayoutParams.UNSET
                    height = 0
                    width = ConstraintLayout.LayoutParams.MATCH_PARENT
                }.run {
                    secondaryContainer.layoutParams = this
                }
            }

            if (mLiveSessionViewModel.isEmojiBarEnabled())
                binding?.playerControls?.emojiBar?.let { emojiBar ->
                    (emojiBar.layoutParams as ConstraintLayout.LayoutParams).apply {
                        endToStart = ConstraintLayout.LayoutParams.UNSET
                        startToEnd = ConstraintLayout.LayoutParams.UNSET
                        topToTop = ConstraintLayout.LayoutParams.UNSET
                        startToStart = binding?.playerControls?.root?.id!!
                        endToEnd = binding?.playerControls?.root?.id!!
                        bottomToBottom = binding?.playerControls?.root?.id!!
                        setMarginEnd(0)
                    }.run {
                        emojiBar.layoutParams = this
                    }
                }

            setVideoRoundCorners(false)
            binding?.playerControls?.ivFullscreen?.show()
            mLiveSessionViewModel.setPortraitMode(true)
        } else {
            hideKeyboard()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            binding?.bottomControls?.root?.visibility = View.GONE
            val margin = ImageUtils.convertDpToPixel(13f, this).toInt()
            binding?.rlSession?.hide()
            binding?.videoContainer?.let { videoContainer ->
                (videoContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = binding?.clParent?.id!!
                    topToTop = binding?.clParent?.id!!
                    bottomToBottom = binding?.clParent?.id!!
                    endToStart = binding?.sideContainer?.id!!
                    height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    width = 0
                    setMarginStart(margin)
                    setMarginEnd(margin)
                    topMargin = margin
                    bottomMargin = margin
                }.run {
                    videoContainer.layoutParams = this
                }
            }

            binding?.secondaryContainer?.let { secondaryContainer ->
                (secondaryContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    bottomToBottom = binding?.clParent?.id!!
                    endToEnd = binding?.clParent?.id!!
                    startToStart = ConstraintLayout.LayoutParams.UNSET
                    topToBottom = ConstraintLayout.LayoutParams.UNSET
                    topToTop = binding?.clParent?.id!!
                    height = 0
                    matchConstraintPercentWidth = 0.4f
                    width = 0
                }.run {
                    secondaryContainer.layoutParams = this
                }
            }

            if (mLiveSessionViewModel.isEmojiBarEnabled())
                binding?.playerControls?.emojiBar?.let { emojiBar ->
                    (emojiBar.layoutParams as ConstraintLayout.LayoutParams).apply {
                        startToStart = ConstraintLayout.LayoutParams.UNSET
                        endToEnd = ConstraintLayout.LayoutParams.UNSET
                        endToStart = binding?.playerControls?.anchorView?.id!!
                        startToEnd = binding?.playerControls?.tvBottom?.id!!
                        bottomToBottom = binding?.playerControls?.tvBottom?.id!!
                        topToTop = binding?.playerControls?.tvBottom?.id!!
                        setMarginEnd(resources.getDimension(R.dimen._12sdp).roundToInt())
                    }.run {
                        emojiBar.layoutParams = this
                    }
                }

            setVideoRoundCorners(true)
            binding?.playerControls?.ivFullscreen?.hide()
        }
        resizeExoView(0, 0)
        updateControlsVisibility()
    }

    /**
     * After a start error with code 0 the screen exits at once. Otherwise HLS streaming is stopped
     * first, and both callbacks then exit. HmsSdkHolder.release() runs right after the stop
     * request is sent, without waiting for either callback.
     */
    fun endRoom() {
        when {
            hasJoinedSession -> {
                exitLiveSession()
            }

            else -> {
                HmsSdkHolder.getSdk()?.stopHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                    override fun onError(error: HMSException) {
                        AppLogger.e("@@LiveSessionActivity", "endRoom: Error: $error")
                        exitLiveSession()
                    }

                    override fun onSuccess() {
                        exitLiveSession()
                    }
                })
                HmsSdkHolder.release()
            }

        }
    }

    /**
     * Copies the intent-derived user name, role, session id and title into the view model.
     * onCreate calls this after getIntentData, when those values are set.
     */
    fun setVmData() {
        AppLogger.d("@@LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setUserName(getUserName())
        mLiveSessionViewModel.setParticipantRole(participantRole)
        mLiveSessionViewModel.setSessionId(liveSessionId.toString())
        mLiveSessionViewModel.setSessionTitle(sessionTitle)
    }

    /**
     * The camera flag picks both the "turned off" status text (empty when the camera is on) and
     * whether the placeholder covers the video.
     */
    fun applyCamState(values: HMSMetaDataValues) {
        setStatusText(
            getTurnedOffMessage(
                values.cam,
                true
            )
        )

        setPlaceholderVisible(!values.cam)
    }

    fun checkInternetConnection() {
        AppLogger.d("@@LiveSessionActivity", "checkInternetConnection: ")
        // Reports no internet only when the view model does not skip the check and its network
        // helper reports no connection; a missing helper counts as connected.
        if (mLiveSessionViewModel.shouldSkipInternetCheck().not() && mLiveSessionViewModel.getNetworkHelper()?.isConnected(this) == false) {
            showMessageOnUiThread(
                getString(R.string.no_internet_error)
            )
        }
    }

    fun handleSessionMetaData(metaData: MetaDataStateFromDB?) {
        Log.i("@@LiveSessionActivity", "handleSessionMetaDataFromJoinApi invoked with metadata: $metaData")

        when {
            mLiveSessionViewModel.isHlsSession().not() -> {

                // Only non-HLS sessions take metadata from the join API. A null session marks the
                // metadata as unavailable, and the peer's pc flag is applied only when peer data
                // is present.
                if (metaData?.session != null) {
                    mLiveSessionViewModel.setSessionMetaDataAvailable(true)
                    mLiveSessionViewModel.setSessionMetaData(metaData.session)
                    mLiveSessionViewModel.setInitialSessionMetaData(metaData.session)
                    if (!isTutor) {
                        // As the session store's keys: a tutor's cam and mic are the tutor's own
                        // (as the preview and the buttons set them). A null value counts as off.
                        mLiveSessionViewModel.setCamEnabled(metaData.session?.cam ?: false)
                        mLiveSessionViewModel.setMicEnabled(metaData.session?.mic ?: false)
                    }
                    metaData.peer?.apply {
                        mLiveSessionViewModel.setPcSession(pcSession)
                        mLiveSessionViewModel.setPeerPcSession(pcSession)
                    }

                } else {
                    mLiveSessionViewModel.setSessionMetaDataAvailable(false)
                }

            }
            else -> {}
        }
    }

    /**
     * Online answers are broadcast through the holder, sent through the view model, and recorded
     * as submitted unless the poll has ended. Offline answers are stored as pending, and
     * initiateSession resends them after a reconnect. A missing option index is sent as an empty
     * string.
     */
    fun submitPollAnswer(poll: CreatedPollData, option: OptionData) {
        when {
            isNetworkConnected() -> {
                val submitPollData = SubmitPollData(
                    poll.pollId,
                    poll.sessionId,
                    dataManager.getUserId().toString(),
                    option.index ?: ""
                )

                HmsSdkHolder.sendPollSubmission(submitPollData)
                mLiveSessionViewModel.sendPollAnswer(submitPollData)
                if (mLiveSessionViewModel.hasPollEnded().not())
                    mLiveSessionViewModel.getSubmittedPolls().add(submitPollData)

                isAutoJoinPending = true
                isPollAnswerPending = false
            }

            else -> {
                pendingPollOption = option
                isAutoJoinPending = false
                isPollAnswerPending = true
            }
        }
    }

    /**
     * Clipping the snackbar parent to its outline rounds the video corners when its background has
     * a rounded outline.
     */
    fun setVideoRoundCorners(isRoundCorners: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "setVideoRoundCorners: ")
        (findViewById<FrameLayout>(R.id.flSnackbarParent)).apply {
            clipToOutline = isRoundCorners
        }
    }

    /**
     * The argument is only logged; switchCamera flips between the two cameras. No switch happens
     * while isHandRaised is true, and on success the stored facing and the settings panel are
     * updated.
     */
    fun updateCameraOptionForTutor(changeToFrontCamera: Boolean) {
        if (isHandRaised) return

        CoroutineScope(Dispatchers.Main).launch {
            HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(object : HMSActionResultListener {
                override fun onSuccess() {
                    AppLogger.d(
                        "@@LiveSessionActivity",
                        "updateCameraOptionForTutor: onSuccess: changeToFrontCamera: $changeToFrontCamera"
                    )
                    onCameraOptionUpdated()
                }

                override fun onError(error: HMSException) {
                    AppLogger.e("@@LiveSessionActivity", "updateCameraOptionForTutor: onError: ${error.message}")
                }
            })
        }
    }

    /**
     * A request loads the student icon through Glide and an accepted request shows the cancel
     * icon. Any other state shows the plain icon, and also clears the raised flag and the icon
     * when the stored metadata's hr value is false.
     */
    fun updateHandRaiseIcon(handRaiseVal: HandRaiseState) {
        when (handRaiseVal) {
            HandRaiseState.HR_REQ -> {
                binding?.ivHandRaise?.let {
                    Glide.with(this).load(R.drawable.ic_new_hand_raise_student).into(
                        it
                    )
                }
            }

            HandRaiseState.HR_ACC -> {
                binding?.ivHandRaise?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise_cancel, theme)
                )
            }

            else -> {
                if (!mLiveSessionViewModel.getAmsUserMetaData().hr) {
                    mLiveSessionViewModel.setHandRaised(false)
                    resetHandRaise()
                }

                binding?.ivHandRaise?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise, theme)
                )
            }
        }
    }

    /**
     * With every permission granted, the network and internet observers start. Otherwise the
     * system request is made with code 16, and onRequestPermissionsResult continues the flow.
     */
    fun checkPermission() {
        AppLogger.d("@@LiveSessionActivity", "checkPermission: ")
        val permissionsGranted = pendingMessages.all {
            hasPermission(it)
        }

        if (permissionsGranted) {
            observeNetworkChange()
            observeInternetConnection()
        } else {
            requestPendingPermissions()
        }
    }

    /**
     * Icon and toast follow the muted flag. StudentMicCallback calls this with the requested state
     * on success and the previous state on error.
     */
    fun updateMicStatus(isMuted: Boolean) {
        if (isMuted) {
            binding?.controls?.ivMic?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic_off,
                    theme
                )
            )
            showGenericCustomToast(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
        } else {
            binding?.controls?.ivMic?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic,
                    theme
                )
            )
            showGenericCustomToast(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
        }
    }

    /**
     * The argument is the state being requested: a tap on an unmuted mic passes true, which sends
     * STUDENT_MIC_MUTED. The message body is empty and the type carries the state. Nothing is sent
     * when canSendAudioStatus() is false.
     */
    fun postStudentAudioStatus(isMute: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "postStudentAudioStatus: isMute: $isMute")
        if (!mLiveSessionViewModel.canSendAudioStatus()) return

        HmsSdkHolder.getHmsSdk()?.sendBroadcastMessage(
            "",
            if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
            StudentMicCallback(isMute, this)
        )
    }

    /**
     * Queues the tutorial unless already seen. While paused in a started class, the controls are
     * hidden after the standard delay.
     */
    fun setViewActive() {
        AppLogger.d("@@LiveSessionActivity", "setViewActive: ")
        showTutorialShowcase()
        if (isPaused) {
            if (mLiveSessionViewModel.isClassStarted()) hideVideoBottomTopViews()
        }
    }

    /**
     * Posts the user-list size only for a rejoined session ("1") whose batch event the view model
     * has not recorded.
     */
    fun emitBatchEvent() {
        if (sessionId == "1" && !mLiveSessionViewModel.isBatchEventEmitted()) {
            SessionManager.getInstance().getEventBus()
                .send(UserCountEvent(0, SessionManager.getInstance().getUserList().size))
        }
    }

    /**
     * Reads the package list saved as JSON in the "blocked_packages" preferences. An unparsable
     * value is logged to Crashlytics and the check is skipped; an empty or missing value skips it
     * silently.
     */
    fun checkSecurePackages() {
        AppLogger.d("@@LiveSessionActivity", "checkSecurePackages: ")
        val getSavedBlockedPackagesList: String? =
            getSharedPreferences("blocked_packages", MODE_PRIVATE)
                .getString("packages", null)

        if (ViewUtils.isNotEmpty(getSavedBlockedPackagesList)) {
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

    /**
     * Each call that shows the placeholder loads the placeholder image again.
     */
    fun setPlaceholderVisible(isVisible: Boolean) {
        if (isVisible) {
            binding?.placeholder?.root?.let { ViewUtils.show(it) }
            binding?.placeholder?.ivPlaceholder?.let { placeholder ->
                Glide.with(this)
                    .load(dataManager.getPlaceholderImageUrl()).into(placeholder)
            }
        } else {
            binding?.placeholder?.root?.let { ViewUtils.hide(it) }
        }
    }

    /**
     * Both outcomes end in onRoomLeft, which schedules performCleanUp after 500 ms; an error is
     * also reported to analytics.
     */
    fun leaveRoom() {
        HmsSdkHolder.getHmsSdk()?.leave(object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                logLiveError(error, LiveErrorType.HMS_ERR_END_ROOM)
                onRoomLeft()
            }

            override fun onSuccess() {
                onRoomLeft()
            }
        })
    }

    /**
     * Needs simpleExoplayer to be built first. With streamProtocol left at "HLS" an HLS source is
     * used; any other value builds a DASH source.
     */
    fun preparePlayer(videoUrl: String?) {
        AppLogger.d("@@LiveSessionActivity", "preparePlayer: videoUrl: $videoUrl")
        val uri: Uri = Uri.parse(videoUrl)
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
        if (binding?.volumeControl?.root?.tag == true) {
            // The tag starts null, which is not true, so the first tap shows the control and sets
            // the tag.
            binding?.volumeControl?.root?.tag = false
            binding?.volumeControl?.root?.let { ViewUtils.hide(it) }
        } else {
            binding?.volumeControl?.root?.tag = true
            binding?.volumeControl?.root?.let { ViewUtils.show(it) }
        }
    }

    /**
     * Turns the tutor's peer metadata JSON into event-bus events. Chat events are sent only when
     * the reported state differs from SessionManager's chat-disabled flag, so an unchanged state
     * sends nothing. Unknown status strings are ignored, and malformed JSON is logged and skipped.
     */
    fun checkTutorMetaData(meta: String?) {
        AppLogger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        val metaDataBoolean = !meta.isNullOrEmpty()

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
     * True also hides the option icon and label; the stream status icon and text are hidden in
     * both cases.
     */
    fun hideStreamViews(isHandRaised: Boolean) {
        if (isHandRaised) {
            binding?.controls?.ivOption?.let { ViewUtils.hide(it) }
            binding?.controls?.tvOption?.let { ViewUtils.hide(it) }
        }

        binding?.ivStreamStatus?.let { ViewUtils.hide(it) }
        binding?.tvStreamStatus?.let { ViewUtils.hide(it) }
    }

    /**
     * Builds the live_error attributes. The message fields append the numeric error code directly
     * to the text, and the exception's own analytics properties are merged last, so they override
     * any key set above.
     */
    fun logLiveError(exception: HMSException, errorType: LiveErrorType) {
        val eventAttributes = HashMap<String, Any?>().apply {
            put("errorType", errorType.name)
            put("classStarted", mLiveSessionViewModel.isClassStarted())
            put("isAgora", isAgora.toString())
            HmsSdkHolder.getHmsSdk()?.room?.let {
                it.hlsStreamingState?.let { state ->
                    put(
                        "hmsStreamingState",
                        state.running
                    )
                }
            }
            exception.localizedMessage?.let { localizedMessage ->
                put(
                    "localisedMsg",
                    localizedMessage + exception.code
                )
            }
            put("message", exception.message + exception.code)
            putAll(exception.toAnalyticsProperties())
        }

        Analytics.trackEvent(
            "live_error",
            eventAttributes, this
        )
    }

    /**
     * tutor_id is added only when the logged-in user id is not -1. Any failure is logged and not
     * rethrown, so analytics can never break the caller.
     */
    fun sendAnalyticsEvent(eventName: String, sessionId: String?, batchId: String?) {
        try {
            val eventAttributes = hashMapOf<String, Any?>(
                "screen_name" to "live_class_screen",
                "session_id" to sessionId,
                "batch_code" to batchId
            ).apply {
                if (mLiveSessionViewModel.getLoggedInUser().id != -1) {
                    put("tutor_id", mLiveSessionViewModel.getLoggedInUser().id)
                }
            }

            Analytics.trackEvent(eventName, eventAttributes, this)
        } catch (ex: Exception) {
            ActivityUtils.logException(ex)
        }
    }

    /**
     * Resets the video view to fill the container horizontally; -1 is UNSET for constraints and
     * MATCH_PARENT for sizes. The renderer then toggles between aspect-fit and aspect-fill. A
     * stored scaling name that matches neither leaves the renderer as it is.
     */
    fun setWebRtcScalingType() {
        val scalingTypeStr: String = mLiveSessionViewModel.getScalingType()
        AppLogger.d("@@LiveSessionActivity", "setWebRtcScalingType: current scaling: $scalingTypeStr")

        binding?.videoView?.let { view ->
            val constraintLayoutParams = view.layoutParams as ConstraintLayout.LayoutParams

            constraintLayoutParams.startToStart = binding?.videoContainer?.id!!
            constraintLayoutParams.endToEnd = binding?.videoContainer?.id!!

            constraintLayoutParams.topToTop = -1
            constraintLayoutParams.bottomToBottom = -1
            constraintLayoutParams.endToStart = -1

            constraintLayoutParams.height = -1
            constraintLayoutParams.width = -1

            view.layoutParams = constraintLayoutParams
        }

        val scalingFit = RendererCommon.ScalingType.SCALE_ASPECT_FIT
        val scalingFill = RendererCommon.ScalingType.SCALE_ASPECT_FILL
        if (mLiveSessionViewModel.getScalingType() == scalingFit.name) {
            mLiveSessionViewModel.setScalingType(scalingFill.name)
            binding?.surfaceViewRenderer?.setScalingType(scalingFill)
            AppLogger.d(
                "@@LiveSessionActivity", "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}"
            )
            binding?.surfaceViewRenderer?.requestLayout()
        } else if (mLiveSessionViewModel.getScalingType() == scalingFill.name) {
            mLiveSessionViewModel.setScalingType(scalingFit.name)
            binding?.surfaceViewRenderer?.setScalingType(scalingFit)
            AppLogger.d(
                "@@LiveSessionActivity", "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}"
            )
            binding?.surfaceViewRenderer?.requestLayout()
        }
    }

    /**
     * The mic and icon change only after the broadcast resolves. Success sets the requested state, and
     * an error shows the opposite one, which is the state before the request.
     */
    private class StudentMicCallback(private val isMute: Boolean, val activity: LiveSessionActivity) : HMSMessageResultListener {

        override fun onError(error: HMSException) {
            FirebaseCrashlytics.getInstance()
                .recordException(RuntimeException("Student - Send broadcast msg -> onError: Msg: ${error.message}, isPaused?: ${activity.isPaused}"))

            activity.updateMicStatus(!isMute)
        }

        override fun onSuccess(hmsMessage: HMSMessage) {
            activity.mLiveSessionViewModel.updateMicState(!isMute)
            activity.updateMicStatus(isMute)
        }
    }

    /**
     * Picks the withdraw state from the local peer's metadata: an accepted hand becomes
     * HR_REQ_ACC_WITHDRAW and a pending request becomes HR_REQ_WITHDRAW. Any other status, or no
     * metadata, changes nothing.
     */
    fun withdrawHandRaise() {
        val studentMetaData = getStudentMetaData()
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
        // Runs only when the camera is off: the SDK's camera is turned off too.
        if (!mLiveSessionViewModel.getMediaState().cam) {
            mLiveSessionViewModel.updateCamState(mLiveSessionViewModel.getMediaState().cam)
            runOnUiThread {
                showPausedMessage()
            }
        }

        // Runs only when the mic is off: the SDK's mic is turned off too.
        if (!mLiveSessionViewModel.getMediaState().mic) {
            mLiveSessionViewModel.updateMicState(mLiveSessionViewModel.getMediaState().mic)
            runOnUiThread {
                showMicDisabledToast()
            }
        }

        // Runs whatever the camera and mic states were.
        mLiveSessionViewModel.refreshMediaState()
    }

    /**
     * Every branch only hides the icon: always when asked, when no request is pending or accepted,
     * or when one is but the controls layout is gone. Otherwise the icon is left as it is.
     */
    fun updateRaiseHandIcon(shouldHide: Boolean) {
        if (shouldHide) {
            binding?.ivRaiseHand?.hide()
        } else if (mLiveSessionViewModel.handRaiseState.value == HandRaiseState.HR_REQ || mLiveSessionViewModel.handRaiseState.value == HandRaiseState.HR_ACC) {
            if (binding?.layoutControls?.root?.visibility == View.GONE) {
                binding?.ivRaiseHand?.hide()
            }
        } else {
            binding?.ivRaiseHand?.hide()
        }
    }

    /**
     * Same event as logLiveError, but for plain exceptions. The localized text goes under
     * "message" and the raw message under "localisedMsg".
     */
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

    /**
     * Does nothing until the session has started. The SDK is created only if the holder lost it. A
     * tutor rejoins with metadata rebuilt from the current media state so students see the right
     * mic, video and chat status; a student joins without metadata. The room id from the view
     * model is passed as the config's second argument.
     */
    fun rejoinHMSSession() {
        AppLogger.d("@@LiveSessionActivity", "rejoinHMSSession: ")
        if (isSessionStarted) {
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

                HmsSdkHolder.updateParticipantState(
                    !mLiveSessionViewModel.getMediaState().mic,
                    !mLiveSessionViewModel.getMediaState().cam,
                    HmsSdkHolder.isChatDisabled(),
                    dataManager.isHmsEnabled(),
                    mLiveSessionViewModel.isRecordingEnabled()
                )

                studentMetaUpdate = HMSMetaData(
                    chatStatus = tutorChatState,
                    micStatus = tutorMicState,
                    videoStatus = tutorVideoState,
                    tutorRecordingState = mLiveSessionViewModel.isRecordingEnabled()
                )
            }

            hmsConfig = if (studentMetaUpdate != null) {
                HMSConfig(
                    dataManager.getUserId().toString(),
                    mLiveSessionViewModel.getRoomId(),
                    Gson().toJson(studentMetaUpdate)
                )
            } else {
                HMSConfig(dataManager.getUserId().toString(), mLiveSessionViewModel.getRoomId())
            }

            HmsSdkHolder.sdk?.join(hmsConfig, this)
        }
    }

    /**
     * Injection must come first because the user type is read from the injected DataManager. The
     * permission lists differ by role only in CAMERA, and the two platform branches differ only in
     * order. For example, a tutor on API 31 for whom isScopedStorage() is true ends with
     * RECORD_AUDIO, CAMERA, READ_PHONE_STATE, READ_EXTERNAL_STORAGE and BLUETOOTH_CONNECT.
     */
    fun setupDependencies() {
        AppLogger.d("@@LiveSessionActivity", "setupDependencies: ")
        activityComponent.inject(this)
        isTutor = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value
        participantRole = if (isTutor) 0 else 1

        pendingMessages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value) {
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
            if (dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value) {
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
            pendingMessages.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            pendingMessages.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (StorageVersionCheck.isLegacyStorage()) {
            pendingMessages.remove(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingMessages.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    /**
     * Posts to the UI thread so player callbacks can update the seek controls.
     */
    fun updateLiveStatusOnUi(duration: Long?, isLive: Boolean) {
        runOnUiThread { updateSeekControls(duration, isLive) }
    }

    /**
     * Writes a live_error event with the stack trace wrapped in a JSON object and the plain and
     * cause messages as text. A null exception gives the text "null" in those fields and skips the
     * crash log.
     */
    fun logAudioError(e: Exception?, showErrorMessage: Boolean) {
        if (showErrorMessage) {
            showErrorToast(R.string.label_audio_error_live_error)
        }

        val logParams: HashMap<String, Any?> = HashMap()
        logParams["class_started"] = mLiveSessionViewModel.isClassStarted()
        logParams["is_agora"] = isAgora ?: -1
        HmsSdkHolder.sdk?.room?.hlsStreamingState?.let {
            logParams["hms_streaming_state"] = it.running
        }

        val sStackTrace: String = Log.getStackTraceString(e)
        val logJson = JSONObject()
        logJson.put("stackTrace", sStackTrace)

        logParams["exception"] = logJson
        logParams["error_type"] = LiveErrorType.EXO_ERR_TYPE_AUDIO
        logParams["ex_msg"] = e?.message.toString()
        logParams["ex_c_msg"] = e?.cause?.message.toString()
        Analytics.logEvent("live_error", logParams, this)

        e?.let { ActivityUtils.logException(it) }
    }

    /**
     * When the overview step has not been shown, queues the role's steps and starts the queue. A
     * step whose target view is missing is still queued, without a target. When the overview was
     * already seen, isPaused is set instead, which lets setViewActive hide the controls.
     */
    fun showTutorialShowcase() {
        if (!showOverviewShowcase()) {
            val check = View.OnClickListener { onShowcaseNextClick(it) }
            val cross = View.OnClickListener { onShowcaseSkipClick(it) }

            val onDismiss = ShowcaseCompletionHandler()
            if (isTutor) {
                val overviewListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showActionButton(view, getString(R.string.openvidu_showcase_tutor_overview_title), getString(R.string.openvidu_showcase_student_overview_desc1), getString(
                            R.string.openvidu_showcase_tutor_overview_desc2),
                            getString(R.string.skip),  getString(R.string.fancyshowcase_overview_cta2), check, cross)
                    }
                }
                showFancyShowCase(null, getString(R.string.openvidu_showcase_tutor_overview_id), overviewListener, onDismiss)
                val rotateListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showActionButton(view, getString(R.string.openvidu_showcase_tutor_rotate_title), getString(R.string.openvidu_showcase_tutor_rotate_desc1), getString(
                            R.string.openvidu_showcase_tutor_rotate_desc2),
                            null, getString(R.string.label_next), null, cross)
                    }
                }
                showFancyShowCase(binding?.layoutControls?.ivRotate, getString(R.string.openvidu_showcase_tutor_rotate_id), rotateListener, onDismiss)
                val chatListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showActionButton(view, getString(
                            R.string.chat), getString(R.string.openvidu_showcase_tutor_chat_desc1), getString(
                            R.string.openvidu_showcase_tutor_chat_desc2),
                            null, getString(R.string.label_next), null, cross)
                    }
                }
                showFancyShowCase(binding?.tvChat, getString(R.string.openvidu_showcase_tutor_chat_id), chatListener, onDismiss)
                val signalListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showActionButton(view, getString(
                            R.string.openvidu_showcase_tutor_signal_title), getString(R.string.openvidu_showcase_tutor_signal_desc1), getString(
                            R.string.openvidu_showcase_tutor_signal_desc2),
                            null, getString(R.string.label_next), null, cross)
                    }
                }
                showFancyShowCase(binding?.layoutControls?.tvSignal, getString(R.string.openvidu_showcase_tutor_signal_id), signalListener, onDismiss, FocusShape.ROUNDED_RECTANGLE)
                // Built but never queued
                val roomListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showActionButton(view, getString(
                            R.string.room), getString(R.string.openvidu_showcase_tutor_room_desc1), getString(R.string.openvidu_showcase_tutor_room_desc2),
                            null, getString(R.string.finish), null, cross)
                    }
                }
            }
            else {
                val overviewListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showActionButton(view, getString(R.string.openvidu_showcase_tutor_overview_title), getString(R.string.openvidu_showcase_student_overview_desc1), getString(R.string.openvidu_showcase_tutor_overview_desc2),
                            getString(R.string.skip),  getString(R.string.fancyshowcase_overview_cta2), check, cross)
                    }
                }
                showFancyShowCase(null, getString(R.string.openvidu_showcase_student_overview_id), overviewListener, onDismiss)
                val chatListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showActionButton(view, getString(R.string.chat), getString(R.string.openvidu_showcase_student_chat_desc1), getString(R.string.openvidu_showcase_student_chat_desc2),
                            null, getString(R.string.label_next), null, cross)
                    }
                }
                showFancyShowCase(binding?.tvChat, getString(R.string.openvidu_showcase_student_chat_id), chatListener, onDismiss)
                val signalListener = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        showActionButton(view, getString(
                            R.string.openvidu_showcase_tutor_signal_title), getString(R.string.openvidu_showcase_tutor_signal_desc1), getString(
                            R.string.openvidu_showcase_tutor_signal_desc2),
                            null, getString(R.string.finish), null, cross)
                    }
                }
                showFancyShowCase(binding?.layoutControls?.ivSignal, getString(R.string.openvidu_showcase_student_signal_id), signalListener, onDismiss, FocusShape.ROUNDED_RECTANGLE)
            }
            startQueue()
        }
        else {
            isPaused = true
        }
    }

    /**
     * Hides the live, waiting and joining loaders. Many aliases (resetSessionState,
     * updateJoinState, finishJoinFlow, handleRepublish) end here.
     */
    fun hideStudentLoaders(){
        AppLogger.d("@@LiveSessionActivity", "hideLiveClassStudentLoader: ")
        binding?.layoutLiveLoader?.root?.let { ViewUtils.hide(it) }
        binding?.layoutWaitingLoader?.root?.let { ViewUtils.hide(it) }
        binding?.layoutJoiningLoader?.root?.let { ViewUtils.hide(it) }
    }

    /**
     * Parses "mm:ss" into total seconds and checks attendance every fifth second, skipping whole
     * minutes. For example, "12:35" gives 755, which is a multiple of 5 with a non-zero second, so
     * it is stored as last checked, and when no more than one participant is present the
     * end-session dialog opens. "12:00" is skipped. Extra parts are ignored, and malformed input
     * is caught and logged.
     */
    fun updateSessionTime(time: String) {
        try {
            val timeSplit = time.split(":")
            val minute = timeSplit[0].trim().toInt()
            val second = timeSplit[1].trim().toInt()
            val oSecond = (minute * 60) + second
            if (second != 0 && oSecond % 5 == 0) {
                if (mLiveSessionViewModel.getLastCheckedTime() != oSecond) {
                    mLiveSessionViewModel.setLastCheckedTime(oSecond)
                    if (SessionManager.getInstance().getParticipants().size <= 1) {
                        AppLogger.d("@@LiveSessionActivity", "monitorSessionPeriodically: no-attendees")
                        showEndSessionDialog()
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.e("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    /**
     *@param: togg - show toast or not
     */
    fun reportPlayerError(error: ExoPlaybackException, togg: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "reportError")
        if (togg) {
            showToast(getString(R.string.label_error_live_error, "10${error.type}"))
        }

        val map = HashMap<String, Any>()
        map["class_started"] = mLiveSessionViewModel.isClassStarted()
        map["is_agora"] = isAgora ?: -1

        HmsSdkHolder.getSdk()?.room?.hlsStreamingState?.let {
            map["hms_streaming_state"] = it.running
        }
        val stackTrace = Log.getStackTraceString(error)
        AppLogger.d("@@LiveSessionActivity", "2. stackTrace: $stackTrace")
        JSONObject().apply {
            put("stackTrace", stackTrace)
            map["exception"] = this
        }
        when(error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                map["error_type"] =LiveErrorType.EXO_ERR_TYPE_SOURCE.name
                map["ex_msg"] = error.sourceException.message.toString()
                map["ex_c_msg"] = error.sourceException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                map["error_type"] =LiveErrorType.EXO_ERR_TYPE_RENDERER.name
                map["ex_msg"] = error.rendererException.message.toString()
                map["ex_c_msg"] = error.rendererException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                map["error_type"] =LiveErrorType.EXO_ERR_TYPE_UNEXPECTED.name
                map["ex_msg"] = error.unexpectedException.message.toString()
                map["ex_c_msg"] = error.unexpectedException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_REMOTE -> {
                map["error_type"] =LiveErrorType.EXO_ERR_TYPE_REMOTE.name
                map["ex_msg"] = error.message.toString()
                map["ex_c_msg"] = error.cause?.message.toString()

            }
        }
        Analytics.logEvent("live_error",
            map, this)
        ActivityUtils.logException(error)
    }

    /**
     * The timer text is skipped when hidden. Only a tutor whose monitoring is active runs the
     * attendance check, and monitorSessionTime runs for everyone.
     */
    fun updateTimeDisplay(time: String) {
        if (!mLiveSessionViewModel.isTimerHidden()) {
            binding?.layoutControls?.tvTimer?.text = time
        }
        if (isTutor && !mLiveSessionViewModel.isMonitoringStopped()) {
            updateSessionTime(time)
        }
        monitorSessionTime(time)
    }

    /**
     * For a student without mic permission, the mic button is hidden, made unclickable and given
     * the off icon on the next main-loop turn.
     */
    fun hideMicStatus(){
        AppLogger.d("@@LiveSessionActivity", "hideMicStatus: ")
        if (isTutor.not() && mLiveSessionViewModel.isMicEnabled().not()) {
            AppLogger.d("@@LiveSessionActivity", "hideMicStatus: inside")
            runDelayed({
                binding?.layoutControls?.ivMic?.let {
                    ViewUtils.hide(it)
                }
                binding?.layoutControls?.ivMic?.isClickable = false
                binding?.layoutControls?.ivMic?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))

            }, 0)
        }
    }

    /**
     *  Hides the controls layout on every fifth second that differs from the last checked time.
     */
    fun monitorSessionTime(time: String) {
        try {
            val timeSplit = time.split(":")
            // Reads the last colon-separated part, the seconds; a malformed time is caught and
            // logged and the controls stay visible.
            val second = timeSplit.last().trim().toInt()
            // Compares the seconds part alone with getLastCheckedTime, which updateSessionTime
            // stores as total seconds. At "12:35" this compares 35 with 755, so the controls hide
            // on each fifth second.
            if (second % 5 == 0 && mLiveSessionViewModel.getLastCheckedTime() != second) {
                binding?.layoutControls?.root?.let { ViewUtils.hide(it) }
            }
        } catch (e: Exception) {
            AppLogger.e("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    /**
     * Request code 16 is the one onRequestPermissionsResult checks.
     */
    fun requestPendingPermissions() {
        val permissions = pendingMessages.toTypedArray()
        ActivityCompat.requestPermissions(this, permissions, 16)
    }

    fun reportPlaybackPosition() {
        if (::simpleExoplayer.isInitialized) {
            val playWhenReady = simpleExoplayer.playWhenReady
            val currentWindow = simpleExoplayer.currentWindowIndex
            val playbackPosition = simpleExoplayer.contentPosition.toInt()

        }
    }

    /**
     * The three dialogs are created before the observers, because the error handlers show them.
     * Each observer routes one error stream: session errors, join errors and coded response
     * errors.
     */
    private fun observeError() {
        AppLogger.d("@@LiveSessionActivity", "observeError: ")
        alertDialog = createExitDialog()
        dialogTwo = createRejoinDialog()
        dialogThree = createLeaveDialog()
        mLiveSessionViewModel.getSessionError().observe(this) {
            onErrorMessage(it)
        }
        mLiveSessionViewModel.getJoinError().observe(this) {
            onJoinError(it)
        }
        mLiveSessionViewModel.getResponseError().observe(this) {
            onSessionResponseError(it)
        }
    }

    /**
     * Tied to lifecycleScope, so a destroyed screen cancels it. The toast appears after 800 ms and
     * hides 3 s later.
     */
    private fun showConnectedToastMessage(toastText: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(800L)
            binding?.toastBinding?.root?.show()
            binding?.toastBinding?.toastText?.text = toastText
            delay(3000L)
            binding?.toastBinding?.root?.hide()
        }
    }

    /**
     * Posts refreshOverlayViews to the UI thread so SDK callbacks can call it.
     */
    private fun refreshOnUiThread() {
        runOnUiThread {
            refreshOverlayViews()
        }
    }

    private fun seekToLivePosition() {
        val exoPlayer = simpleExoplayer
        if (mLiveSessionViewModel.isLive()) {
            exoPlayer.seekTo(exoPlayer.duration)
        } else {
            exoPlayer.seekToDefaultPosition()
        }
    }

    private fun refreshTrackParameters() {
        if (::trackSelector.isInitialized) {
            trackSelector.parameters
        }
    }

    /**
     * Every change in SessionManager's unread count goes to onUnreadCountChanged while this
     * activity is at least started.
     */
    private fun observeChatCount() {
        AppLogger.d("@@LiveSessionActivity", "observeChatCount: ")
        SessionManager.getInstance().getUnreadCountData()
            .observe(this) {
                onUnreadCountChanged(it)
            }
    }

    /**
     * After a tutor reconnects, each peer whose metadata shows an accepted or
     * withdrawn-after-accept hand is moved back to the view model's HMS role. Peers with no
     * metadata parse to null and are skipped. A null role makes the !! throw.
     */
    private fun resetHandRaiseOnReconnection() {
        AppLogger.d("@@LiveSessionActivity", "resetHandRaiseOnReconnection")
        AppLogger.d("@@LiveSessionActivity", "onJoin: existing session")
        val peers = HmsSdkHolder.getSdk()?.getPeers()
        val role = mLiveSessionViewModel.getHmsRole()

        peers?.forEach { peer ->
            AppLogger.d("@@LiveSessionActivity", "onJoin: checking for ${peer.name}")
            val metaData = GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
            if (metaData != null){
                AppLogger.d("@@LiveSessionActivity", "onJoin: metaData for ${peer.name} is ${metaData.handraiseStatus}")
                if (metaData.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name || metaData.handraiseStatus == HandRaiseState.HR_ACC.name) {
                    AppLogger.d(
                        "@@LiveSessionActivity",
                        "onJoin: inside = changing role"
                    )
                    HmsSdkHolder.getSdk()
                        ?.changeRoleOfPeer(peer, role!!, true, PeerRoleChangeListener(peer))
                }
            }
        }
    }

    /**
     * Fills a showcase layout. Empty text hides the matching view, and a non-empty first
     * call-to-action also triggers setSideMargins, which needs both call-to-action rows found
     * here.
     */
    private fun setupShowcase(
        view: View,
        title: String?,
        description1: String?,
        description2: String?,
        cta1: String?,
        cta2: String?,
        listener1: View.OnClickListener?,
        listener2: View.OnClickListener?
    ) {
        statusText = view.findViewById(R.id.fancyshowcase_title)
        statusText = view.findViewById(R.id.fancyshowcase_title)
        description1View = view.findViewById(R.id.fancyshowcase_description1)
        description2View = view.findViewById(R.id.fancyshowcase_description2)
        bottomControls = view.findViewById(R.id.fancyshowcase_cta1)
        layoutContainer = view.findViewById(R.id.fancyshowcase_cta2)

        cta1TextView = view.findViewById(R.id.fancyshowcase_cta1_txt)
        cta2TextView = view.findViewById(R.id.fancyshowcase_cta2_txt)
        listener1?.let {
            bottomControls?.setOnClickListener(it)
        }
        listener2?.let {
            layoutContainer?.setOnClickListener(it)
        }

        if (TextUtils.isEmpty(title)) {
            statusText?.visibility = View.GONE
        } else {
            statusText?.text = title
        }

        if (TextUtils.isEmpty(description1)) {
            description1View?.visibility = View.GONE
        } else {
            description1View?.text = description1
        }

        if (TextUtils.isEmpty(description2)) {
            description2View?.visibility = View.GONE
        } else {
            description2View?.text = description2
        }

        if (TextUtils.isEmpty(cta1)) {
            bottomControls?.visibility = View.GONE
        } else {
            bottomControls?.visibility = View.VISIBLE
            setSideMargins()
            cta1TextView?.text = cta1
        }

        if (TextUtils.isEmpty(cta2)) {
            layoutContainer?.visibility = View.GONE
        } else {
            layoutContainer?.visibility = View.VISIBLE
            cta2TextView?.text = cta2
        }
    }

    /**
     * Every delayed UI action goes through here. The block is skipped once the activity is
     * finishing, so late callbacks cannot touch a closing screen. Even a 0 ms delay defers the
     * block until the current main-thread message has finished.
     */
    private fun runDelayed(runnable: () -> Unit, delayInMillis: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!isFinishing) {
                    runnable()
                }
                mainHandler.removeCallbacks(this)
            }
        }, delayInMillis)
    }

    /**
     * True also hides the mic icon and label; the hand-raise icon and label are hidden in every
     * case.
     */
    private fun updateViewVisibility(isHandRaised: Boolean) {
        if (isHandRaised) {
            binding?.playerControls?.apply {
                micIcon?.hide()
                micLabel?.hide()
            }
        }
        binding?.handRaiseIcon?.hide()
        binding?.handRaiseLabel?.hide()
    }

    private fun resetReconnecting() {
        isHandRaised = false
    }

    /**
     * Only the two hand-raise switch values change state; any other value, or unparsable metadata,
     * leaves hand raise as it is.
     */
    private fun updateStudentRaiseHandStatus(data: String?) {
        AppLogger.d(
            "@@LiveSessionActivity",
            "updateStudentRaiseHandStatus: "
        )
        try {
            val metaData = Gson().fromJson(data, HMSMetaData::class.java)
            val handRaiseState = metaData.isHandraiseEnable

            if (handRaiseState == "HANDRAISE_DISABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                showGenericCustomToast(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                resetHandRaiseView()
            }
            else if (handRaiseState == "HANDRAISE_ENABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(true)
                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            }

        } catch (e: Exception) {
            AppLogger.d(
                "@@LiveSessionActivity",
                "updateStudentRaiseHandStatus: ERROR: ${e.message}"
            )
        }
    }

    /**
     * A new non-cancellable dialog is built each time; its positive button only dismisses it, and
     * ending the room happens separately in onSessionTimerUpdate.
     */
    private fun showTimeExceedDialog() {
        val title = getString(R.string.time_exceed_warning)
        val contentMsg = getString(R.string.live_class_ended)
        confirmDialog = ConfirmDialog(
            this,
            1,
            R.drawable.ic_timeelapse_dialog,
            title,
            contentMsg,
            getString(R.string.end_session),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(isBatchPremium: Int) {
                    confirmDialog?.dismiss()
                }

                override fun onNegativeClick(isBatchPremium: Int) {
                }
            },
            false, ""
        )
        confirmDialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            if (this.isShowing.not()) {
                show()
            }
        }
    }

    /**
     * Matches exact remaining times, so only ticks that land on those values do anything, and the
     * first matching branch wins. For example, with elapsedMillis of 305 a tick of 300 hits the
     * first branch, and the 300 snackbar branch is skipped. At 0 the session is marked ended, the
     * time-out dialog shows, and 6 s later forward seeking is enabled and the room is left.
     */
    private fun onSessionTimerUpdate(elapsedTime: Long) {
        when (elapsedTime) {
            elapsedMillis - 5 -> {
                if (layoutMode != 1) {
                    binding?.playerControls?.timerText?.visibility = View.GONE
                } else {
                    binding?.playerControls?.timerText?.visibility = View.VISIBLE
                }
            }
            300L -> {
                binding?.playerControls?.timerText?.visibility = View.GONE
                showTimedMessage(getString(R.string.live_class_end), 5000, NetworkStatus.SESSION_TIMER_UPDATE.ordinal)
            }
            295L -> {
                if (layoutMode != 1) {
                    binding?.playerControls?.timerText?.visibility = View.GONE
                } else {
                    binding?.playerControls?.timerText?.visibility = View.VISIBLE
                }
            }

            0L -> {
                binding?.playerControls?.timerText?.visibility = View.GONE
                mLiveSessionViewModel.setSessionEnded(true)
                try {
                    if (isFullScreen) {
                        val intent = Intent(this, LiveSessionActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(intent)
                    }
                    showTimeExceedDialog()
                    runDelayed({
                        setSeekEnabled(true)
                        leaveRoom()
                    }, 6000L)
                }catch (e:Exception){
                    ActivityUtils.logException(e)
                }
            }
        }
    }

    /**
     * Replaces the stored fragment without dismissing an earlier one.
     */
    fun showDisconnectingProgress() {
        progressTimerFragment = NewProgressTimerFragment.newInstance(
            getString(R.string.disconnecting),
            ""
        )
        progressTimerFragment?.show(supportFragmentManager, "@@LiveSessionActivity")
    }

    /**
     * Hides the status bar and installs the listener that puts the flag back after a delay
     * whenever the bar is revealed.
     */
    private fun hideStatusBar() {
        AppLogger.d("@@LiveSessionActivity", "hideStatusBar: ")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            setSystemUiVisibilityChanged(visibility)
        }
    }

    /**
     * Stopping first saves the position and window, so the rebuilt player resumes there unless it
     * is in replay mode.
     */
    private fun restartExoPlayer() {
        AppLogger.d("@@LiveSessionActivity", "restartExoPlayer: exoPlayerURL: $defaultStreamUrl")
        stopExoPlayer()
        initExoPlayer()
        isPermissionCheckPending = false
        isPermissionRequested = false
    }

    /**
     * Portrait screens get the portrait dialog variant. Confirming clears the hand raise through
     * CancelHandRaiseListener.
     */
    private fun showCancelHandRaiseDialog(toId: Boolean) {
        val dialog: NewCommonMessageDialog = if (isPortraitMode()) {
            NewCommonPortraitMessageDialog.newInstance(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message), null
            )
        } else {
            NewCommonMessageDialog.newInstance(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message), null
            )
        }
        dialog.setListener(CancelHandRaiseListener(dialog, this))
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * In live mode the player controls are hidden first. The request then goes out as HR_REQ with
     * an analytics event and a toast. Nothing here waits for the tutor; acceptance arrives later
     * as a role change.
     */
    private fun requestHandRaise() {
        AppLogger.d("@@LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
        if (mLiveSessionViewModel.isLive()) {
            postHandRaiseUpdate(false)
        }
        val map = HashMap<String, Any>()
        map["student_id"] = dataManager.getStudentId()
        Analytics.trackEvent("live_class_hand_raise", map, this)
        showGenericCustomToast(getString(R.string.hand_raise_request_has_been_submitted), R.drawable.ic_new_hand_raise_message)
        mLiveSessionViewModel.sendHandRaiseState(HandRaiseState.HR_REQ)
        mLiveSessionViewModel.setHandRaiseSent(true)
        mLiveSessionViewModel.setHandRaised(mLiveSessionViewModel.isHandRaised())
    }

    /**
     * Only logs failures of a role change started by resetHandRaiseOnReconnection; success needs
     * no action.
     */
    private class PeerRoleChangeListener(val peer: HMSPeer) :
        HMSActionResultListener {
        override fun onError(error: HMSException) {
            AppLogger.d("@@LiveSessionActivity", "onError: $error for ${peer.name}")
        }
        override fun onSuccess() {
        }
    }

    /**
     * On confirm, clears every local hand-raise flag, moves the state to HR_DEACT and closes the
     * tutor exit dialog if it is open. Cancel leaves the state unchanged.
     */
    class CancelHandRaiseListener(private val dialog: NewCommonMessageDialog,
                                  private val activity: LiveSessionActivity
    ) :
        ConfirmDialogListener {
        override fun onPositiveClick() {
            dialog.dismiss()
            AppLogger.d("@@LiveSessionActivity", "onCancelHandRaise: CANCELING HAND RAISE $this")
            activity.mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_DEACT)
            activity.postHandRaiseUpdate(false)
            activity.mLiveSessionViewModel.setHandRaiseSent(false)
            activity.mLiveSessionViewModel.setHandRaised(false)
            activity.isHandRaised = false
            activity.exitAlertDialog()?.dismiss()
        }

        override fun onNegativeClick() {
        }

    }

    /**
     * Confirming shows the disconnecting progress, registers the end-response observer and then
     * sends the end request. The observer leaves or ends the room when still in a call, posts
     * LiveClassEndedEvent and any share dialog data, and schedules cleanup after 500 ms. Declining
     * disables the forward-seek button.
     */
    fun showExitDialog() {
        sendAnalyticsEvent("batch_live_class_end_click", batchName, chatInput);

        val dialog = NewCommonMessageDialog.newInstance(
            getString(R.string.no_cancel),
            getString(R.string.yes_quite),
            this.getString(R.string.are_you_sure_you_want_to_quit),
            if (this.isTutor)
                this.getString(R.string.student_will_not_be_able_to_join_again)
            else
                ""
        );
        dialog.setListener(
            object : ConfirmDialogListener {
                override fun onPositiveClick() {
                    prepareForSessionEnd()

                    // Registered before the request is sent, so a reply cannot arrive before
                    // anything is listening.
                    mLiveSessionViewModel.getEndSessionResponse().observe(this@LiveSessionActivity) { res ->

                        if (!mLiveSessionViewModel.isSessionEnded() && SessionManager.getInstance().isJoined()) {
                            if (mLiveSessionViewModel.isInCall()) {
                                // Role 0 is the tutor, who ends the room for everyone; students
                                // only leave it.
                                if (getUserType() != 0) {
                                    SessionManager.getInstance().leaveRoom()
                                } else {
                                    SessionManager.getInstance().endRoom();
                                }
                            }
                        }
                        if (mLiveSessionViewModel.isBroadcast() && isPresenter()) {
                            SessionManager.getInstance().setSessionEnded(true)
                        }
                        dialog.dismiss();
                        AppLogger.d("@@LiveSessionActivity", "insides endSessionResponse.observe tutor end: ")
                        (application as ValmeraApplication).getRxBus().send(LiveClassEndedEvent(getSessionEndFlag()))
                        val sharedDialogData: AppSharingData? = res?.data?.shareabilityDialog
                        sharedDialogData?.let { (application as ValmeraApplication).getRxBus().send(it) }

                        performCleanUp(500L)
                    }
                    // Course sessions end through the course endpoint with the deep-link entity
                    // name; other classes send liveSessionId and the isAgora value that
                    // getPollStatus returns.
                    if (mLiveSessionViewModel.isCourseLive()) {
                        mLiveSessionViewModel.endCourseLive(EndLiveRequest(getDeepLinkParams().entityName, getCurrentIndex()));
                    } else {
                        mLiveSessionViewModel.endLiveClass(getCurrentIndex(), null, getPollStatus(this@LiveSessionActivity));
                    }
                    dialog.dismiss()
                }

                override fun onNegativeClick() {
                    setSeekEnabled(false)
                    dialog.dismiss()
                }
            });
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    fun setStatusText(text: String) {
        binding?.layoutVideoOff?.tvVideoOffMessage?.text = text
    }

    fun dismissProgressTimerFragment() {
        AppLogger.d(
            "@@LiveSessionActivity",
            "dismissNewDialogFragment: "
        )
        progressTimerFragment?.dismiss()
    }

    /**
     * Resumes first if paused and flips isPaused back. It then seeks to the reported duration, the
     * end of the available window, and redraws the time bar twice through the aliases.
     */
    fun goToLive() {
        if (isPaused) {
            binding?.layoutControls?.ivPlayPause?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_new))
            simpleExoplayer.play()
            isPaused = !isPaused
        }
        simpleExoplayer.seekTo(simpleExoplayer.duration)
        updatePlayerProgress()
        refreshLiveProgress()
    }

    /**
     * A student in a live session who is not the host, with the stage visible and audio-only
     * content, keeps the audio icon shown and returns early. Every other case falls through to
     * refreshAudioOnlyView.
     */
    fun updateControlsVisibility() {
        if (!isTutor) {
            if (!mLiveSessionViewModel.isHostUser(dataManager.getUserId().toString()) && mLiveSessionViewModel.isLiveSession()) {
                val isPlayerViewVisible = binding?.layoutStage?.isVisible ?: false
                if (isPlayerViewVisible) {
                    // Audio-only sessions keep the audio indicator on screen
                    if (isAudioOnly() || mLiveSessionViewModel.isAudioOnlyClass()) {
                        binding?.ivAudioOnly?.show()
                        return
                    }
                }
                refreshAudioOnlyView()
            } else {
                refreshAudioOnlyView()
            }
        } else {
            refreshAudioOnlyView()
        }
    }

    /**
     * Only a tutor changes the icon, toast, status text, placeholder and SDK video state. The
     * small video-off icon follows the flag for everyone.
     */
    fun setPlaybackState(b: Boolean) {
        if (isTutor) {
            if (b) {
                binding?.layoutControls?.ivVideo?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_video,
                        theme
                    )
                )
                showGenericCustomToast(getString(R.string.video_resumed), R.drawable.ic_new_video_on);
                binding?.layoutVideoOff?.root?.hide()
            } else {
                binding?.layoutControls?.ivVideo?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_video_of,
                        theme
                    )
                )
                showGenericCustomToast(getString(R.string.video_paused), R.drawable.ic_new_video_off);
            }
            setStatusText(getTurnedOffMessage(b, true));
            setPlaceholderVisible(!b);

            HmsSdkHolder.setVideoEnabled(b)
        }
        if (b) binding?.ivVideoOff?.hide()
        else binding?.ivVideoOff?.show()
    }

    /**
     * Dismisses whatever snackbar is showing, on the UI thread.
     */
    fun postToMainThread() {
        runOnUiThread { dismissSnackbar() }
    }

    fun hideCaption(hide: Boolean) {
        if (hide) binding?.layoutControls?.tvCaption?.hide()
        else binding?.layoutControls?.tvCaption?.show()
    }

    /**
     * Views looked up by id that are missing in the current layout are skipped through ?.. Several
     * views are registered both by id and through the binding, which is harmless because each
     * setOnClickListener call replaces the previous listener. onStartSessionResponse runs this
     * again on first connection.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setClickListeners() {

        AppLogger.d(
            "@@LiveSessionActivity",
            "setClickListeners: "
        )
        listOf(
            R.id.ivBackButton, R.id.ivSpeaker, R.id.tvWifiQuality, R.id.ivAspectRatio, R.id.tvAspectRatio, R.id.ivVideoQuality,
            R.id.ivVideoStatus, R.id.ivMuteStatus, R.id.ivHandRaise, R.id.ivEndCall, R.id.ivNewEndCall, R.id.ivRotateCamera,
            R.id.ivPeople, R.id.tvPeople, R.id.tvTotalParticipantCount, R.id.tvPolls, R.id.ivPollNotifier, R.id.tvPollNotifier,
            R.id.ivPollSignifier, R.id.tvPollSignifier, R.id.tvSettings, R.id.tvLiveSessionChatHeader, R.id.tvLiveSessionChat,
            R.id.tvNewMessageCount, R.id.ivChatNotifier, R.id.tvMessageCountNotifier, R.id.ivChatSignifier, R.id.tvMessageCount,
            R.id.tvLiveSessionChatPolls, R.id.tvLiveSessionCourse, R.id.ivLiveSessionPortraitClose, R.id.tvBuyCourse, R.id.ivDots,
            R.id.ivPlayPause, R.id.ivBack, R.id.ivForward, R.id.tvGoLiveTag
        ).forEach { findViewById<View>(it)?.setOnClickListener(this) }
        binding?.tvChat?.setOnClickListener(this)
        binding?.tvPoll?.setOnClickListener(this)
        binding?.tvQuiz?.setOnClickListener(this)
        binding?.tvPeople?.setOnClickListener(this)
        binding?.ivBack?.setOnClickListener(this)
        binding?.tvDoubts?.setOnClickListener(this)
        binding?.layoutControls?.ivMic?.setOnClickListener(this)
        binding?.layoutControls?.tvMic?.setOnClickListener(this)
        binding?.ivMore?.setOnClickListener(this)
        binding?.tvHandRaise?.setOnClickListener(this)
        binding?.layoutControls?.ivRaiseHand?.setOnClickListener(this)
        binding?.layoutControls?.tvRaiseHand?.setOnClickListener(this)
        binding?.layoutControls?.tvParticipants?.setOnClickListener(this)
        binding?.layoutControls?.ivScreenShare?.setOnClickListener(this)
        binding?.layoutControls?.tvCaption?.setOnClickListener(this)
        binding?.layoutControls?.ivChat?.setOnClickListener(this)
        binding?.layoutControls?.tvChat?.setOnClickListener(this)
        binding?.layoutControls?.ivVideo?.setOnClickListener(this)
        binding?.layoutControls?.ivPoll?.setOnClickListener(this)
        binding?.layoutControls?.tvPoll?.setOnClickListener(this)
        binding?.layoutControls?.ivQuiz?.setOnClickListener(this)
        binding?.layoutControls?.ivSettings?.setOnClickListener(this)
        binding?.ivAudioOnly?.setOnClickListener(this)
        binding?.tvSettings?.setOnClickListener(this)
        binding?.layoutControls?.ivFullScreen?.setOnClickListener(this)
        binding?.layoutPopup?.ivPopupClose?.setOnClickListener(this)
        binding?.layoutPopup?.tvPopupTitle?.setOnClickListener(this)
        binding?.layoutPopup?.tvPopupAction?.setOnClickListener(this)
        binding?.layoutControls?.ivRotate?.setOnClickListener(this)
        binding?.layoutPopup?.tvPopupSecondaryAction?.setOnClickListener(this)
        binding?.tvEndClass?.setOnClickListener(this)
        binding?.layoutPopup?.root?.setOnClickListener {
            onCloseClick(it)
        }

        binding?.layoutControls?.apply {
            ivPlayPause.setOnClickListener(this@LiveSessionActivity)
            btnRewind.setOnClickListener(this@LiveSessionActivity)
            btnForward.setOnClickListener(this@LiveSessionActivity)

            btnQuality.setOnClickListener(this@LiveSessionActivity)
            btnSpeed.setOnClickListener(this@LiveSessionActivity)
        }


        val gesturedetectorListener =
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(event: MotionEvent): Boolean {
                    AppLogger.d("@@LiveSessionActivity", "onDoubleTap: ${event.action}")

                    // A double tap toggles the aspect ratio only when both the side panel and the
                    // stage are gone.
                    var go = binding?.layoutSidePanel?.isGone == true
                    go = go && binding?.layoutStage?.isGone == true
                    if (go)
                        handleDoubleTap()
                    return true
                }

                override fun onSingleTapUp(event: MotionEvent): Boolean {
                    AppLogger.d(
                        "@@LiveSessionActivity",
                        "onSingleTapUp: "
                    )
                    clearSessionUi()
                    hideKeyboard()
                    return super.onSingleTapUp(event)
                }
            }

        val gestureDetector = GestureDetector(this, gesturedetectorListener)

        // The touch listener returns the detector's result, so touches the detector ignores pass
        // through.
        binding?.layoutGestureArea?.setOnTouchListener { v: View ,me: MotionEvent ->
            gestureDetector.onTouchEvent(me)
        }
    }

    /**
     * Toggles the player controls and title. The bottom controls are hidden when closing; when
     * opening, they are shown only if already visible.
     */
    private fun showHideSessionControls() {
        AppLogger.d("@@LiveSessionActivity", "showHideSessionControls: ")
        if (binding?.playerControls?.root?.getVisibility() == View.VISIBLE) {
            binding?.playerControls?.root?.setVisibility(View.GONE)
            binding?.playerControls?.titleText?.fadeOut()
            binding?.bottomControls?.root?.hide()

        } else {
            binding?.playerControls?.root?.setVisibility(View.VISIBLE)
            binding?.playerControls?.root?.setVisibility(View.VISIBLE)
            binding?.playerControls?.titleText?.show()

            if (binding?.bottomControls?.root?.getVisibility() == View.VISIBLE)
                binding?.bottomControls?.root?.show()

        }
    }

    /**
     * For a tutor, changes the icon, toast and status text, then pushes the state to the SDK and
     * the view model. For everyone, the mic toggle view is hidden while the mic is enabled.
     */
    private fun updateMicState(isEnabled: Boolean) {

        // Check whether this is tutor
        if (isTutor) {
            if (isEnabled) {
                binding?.playerControls?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_mic,
                        theme
                    )
                )

                showGenericCustomToast(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
            } else {
                binding?.playerControls?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_mic_off,
                        theme
                    )
                )

                showGenericCustomToast(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
            }
            setStatusText(getTurnedOffMessage(mLiveSessionViewModel.getSessionMeta().cam, true))
            HmsSdkHolder.setMicEnabled(isEnabled)
            mLiveSessionViewModel.setMicEnabledState(isEnabled)
        }

        if (isEnabled) binding?.micToggle?.hide() else binding?.micToggle?.show()
    }

    /**
     * Schedules one delayed pass at a time. After controlsHideDelayMs, when a fragment is on the
     * back stack, isSessionLive is true or the bitrate popup is open, the video refresh runs only
     * if the camera is on and auto-join is pending. That nested call returns at once because
     * hidePending is still set. The pass ends by clearing isAudioOnly and hidePending.
     */
    private fun hideVideoBottomTopViews() {
        AppLogger.d("@@LiveSessionActivity", "hideVideoBottomTopViews: ")
        if (!hidePending) {
            hidePending = true
            runDelayed({
                val backstackcount = supportFragmentManager.backStackEntryCount
                if (backstackcount > 0 || isSessionLive(this) ||
                    (::bitratePopupMenu.isInitialized && bitratePopupMenu.popupWindow.isShowing)
                ) {
                    if (hasActiveVideo()) {
                        if (mLiveSessionViewModel.isAutoJoinPending() == false) {
                        } else {
                            refreshVideoView(this)
                        }
                    }
                    setVideoPaused(this, false)
                    setNetworkPoor(this, false)
                } else {
                    setNetworkPoor(this, false)
                }
            }, controlsHideDelayMs)
        }
    }

    /**
     * Subscribes once per store to the seven keys the class reads from it. A removed pin (null)
     * becomes an empty pinned chat. The blocked list is parsed through BlockedListTypeToken, and
     * hr and chat update the view model for everyone.
     */
    private fun subscribeToSessionStore() {
        if (!mLiveSessionViewModel.isStoreSubscribed()) {
            mLiveSessionViewModel.getSessionStore()?.addKeyChangeListener(
                listOf("pin", "pc", "blocked", "hr", "mic", "cam", "chat"),
                object : HMSKeyChangeListener {
                    override fun onKeyChanged(key: String, value: JsonElement?) {
                        AppLogger.d("TAGGG","Session Store: Data updated for key $key with value: $value")
                        when (key) {
                            "pin" -> {
                                val pinnedChatData = value?.let {
                                    Gson().fromJson(it, PinnedChatData::class.java)
                                }
                                pinnedChatData?.let { data ->
                                    mLiveSessionViewModel.setPinnedChat(data)
                                }
                                if (value == null) {
                                    mLiveSessionViewModel.setPinnedChat(PinnedChatData("", ""))
                                }
                            }
                            "pc" -> {
                                value?.let {
                                    mLiveSessionViewModel.setParticipantCount(it.asInt)
                                }
                            }
                            "blocked" -> {
                                val blockedModels = value?.let {
                                    val type = BlockedListTypeToken().type
                                    Gson().fromJson<Any>(it, type) as ArrayList<*>?
                                }
                                blockedModels?.let { models ->
                                    mLiveSessionViewModel.setBlockedUsers(models)
                                }
                            }
                            "hr" -> {
                                value?.let { hrValue ->
                                    mLiveSessionViewModel.setHandRaiseEnabled(hrValue.asBoolean)
                                }
                            }
                            "chat" -> {
                                value?.let {
                                    mLiveSessionViewModel.setChatEnabled(it.asBoolean)
                                }
                            }
                            "mic" -> {
                                Log.i("##", "onKeyChanged: MIC")
                                // As the camera: a tutor's mic state is the tutor's own mic.
                                if (!isTutor) value?.let {
                                    mLiveSessionViewModel.setMicEnabled(it.asBoolean)
                                }
                            }
                            "cam" -> {
                                Log.i("##", "onKeyChanged: CAM")
                                // A tutor's camera state is the tutor's own camera (as the preview and the
                                // camera button set it), not the class's stored setting.
                                if (!isTutor) value?.let { camValue ->
                                    mLiveSessionViewModel.setCamEnabled(camValue.asBoolean)
                                }
                            }
                        }
                    }
                },
                SessionStoreErrorListener()
            )

        }
    }

    /**
     * Runs on the next main-loop turn and does nothing while the view model's timer is running.
     * Tutors get a progress dialog, created once and later only updated, with any failure
     * swallowed. Students get the overlay with their profile image.
     */
    private fun showHmsStatus(status: String?) {
        AppLogger.d("@@LiveSessionActivity", "showHmsStatus: $status")
        runDelayed({
            val vm = this.mLiveSessionViewModel

            if (!vm.isTimerRunning()) {
                binding?.apply {
                    statusText.text = status
                    statusText.hide()
                    ctaLayout.hide()
                }

                val message = if (isTutor) getString(R.string.interact_with_your_students_live_in_the_chat) else ""

                // Condition: Show progress only for tutor
                if (isTutor) {
                    try {
                        if (progressTimerFragment == null) {
                            progressTimerFragment = NewProgressTimerFragment.newInstance(status, message)
                            progressTimerFragment?.show(supportFragmentManager, "@@LiveSessionActivity")
                        } else {
                            progressTimerFragment?.updateText(status, message)
                        }
                    } catch (e: Exception) {
                    }

                } else {
                    binding?.overlay?.root?.show()
                    binding?.overlay?.overlayText?.text = status
                    binding?.overlay?.overlayImage?.let {
                        Glide.with(this@LiveSessionActivity)
                            .load(dataManager.profileImageUrl)
                            .into(it)
                    }
                }
            }
        }, 0L)
    }

    /**
     * Stops the poll timer alias, which hides the mic status, and then posts DisposeHlsTask to the
     * main handler.
     */
    private fun disposeHlsView() {
        AppLogger.d("@@LiveSessionActivity", "disposeHlsView")
        lifecycleScope.launch {
            stopPollTimer(this@LiveSessionActivity)
            postDelayedTask(DisposeHlsTask(this@LiveSessionActivity), 0L)
        }
    }

    /**
     * Posting defers the observer and event-bus setup until after onCreate finishes, so the
     * binding and view model are ready.
     */
    private fun initEventListeners() {
        AppLogger.d("@@LiveSessionActivity", "initEventListeners: ")
        Handler(Looper.getMainLooper()).post{
            refreshSessionUi(this@LiveSessionActivity)
        }
    }

    /**
     * Needs the player to exist, because the collector attaches to simpleExoplayer. Without an SDK
     * instance it returns and leaves the collector unset, which disposeStatsObservers handles.
     * InitConfig receives a 2000 ms value.
     */
    private fun setupPlayerStats() {
           val config = InitConfig(2 * 1000L)
           val sdk = HmsSdkHolder.getHmsSdk()

           if (sdk == null) {
               return
           }

           playerEventsCollector = PlayerEventsCollector(sdk, config);
           playerEventsCollector.setExoPlayer(simpleExoplayer);

           playerEventsCollector.addStatsListener(object : PlayerStatsListener {
               override fun onError(error: HMSException) {
                   // handle error
                   AppLogger.d("@@LiveSessionActivity", "onError: " + error.message)
               }

               override fun onEventUpdate(playerStatsModel: PlayerStatsModel) {
                   // get stats object
                   AppLogger.d("@@LiveSessionActivity", "onEventUpdate: " + playerStatsModel)
                   mLiveSessionViewModel.updatePlayerStats(playerStatsModel)
               }
           })
    }

    /**
     * The first argument is a response error code, not a duration. The action button passes it to
     * onControlClicked, which retries the matching step, and the close button finishes the
     * activity.
     */
    private fun bindTopBanner(liveDuration : Int, message : String){

        binding?.topBanner?.root?.show()
        binding?.topBanner?.apply {
            bannerText.text = message
            Glide.with(this@LiveSessionActivity).load(dataManager.profileImageUrl).into(bannerImage)

            closeButton.setOnClickListener {
                onCloseClicked(this@LiveSessionActivity, it)
            }

            cta2Button.setOnClickListener{
                onControlClicked(liveDuration, this@LiveSessionActivity, it)
            }
        }
    }

    /**
     * Removes whatever fragment is in the side container and hides it; with no fragment, nothing
     * changes.
     */
    private fun disposeSideMenu(){
        AppLogger.d("@@LiveSessionActivity", "disposeSideMenu: ")
        val container = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (container != null) {
            supportFragmentManager.beginTransaction().remove(container).commit()
            binding?.fragmentContainer?.hide()
        }
    }

    private fun observeInternetConnection(){
        AppLogger.d("@@LiveSessionActivity", "observeInternetConnection: "  )
        mLiveSessionViewModel.getInternetConnectionState()?.internetStatus?.observe(this) {
            onInternetStatusChanged(this@LiveSessionActivity, it)
        }
    }

    /**
     * Streams shorter than 60 s, when chat is not enabled, get the current position as the bar's
     * duration, so the bar shows full. For example, duration 45 000 and position 40 000 set both
     * to 40 000. Longer streams show their real duration.
     */
    private fun updatePlayerProgress() {
        val player = simpleExoplayer
        binding?.playerControls?.timeBar?.let {
            if (player.duration < 60000L && !isChatEnabled) {
                it.setDuration(player.currentPosition)
            } else {
                it.setDuration(player.duration)
            }
            it.setPosition(player.currentPosition)
            it.setBufferedPosition(player.bufferedPosition)
        }
    }

    /**
     * Removes the same kind of stats observer that observeStats would have added for this session
     * type.
     */
    private fun disposeStatsObservers() {
        AppLogger.d("@@LiveSessionActivity", "disposeStatsObservers: ")
        if (isHmsPlayback) {
            HmsSdkHolder.getSdk()?.removeRtcStatsObserver()
        } else {
            if (mLiveSessionViewModel.isHmsSession() || mLiveSessionViewModel.isPlayerMode) {
                HmsSdkHolder.getSdk()?.removeRtcStatsObserver()
            } else {
                if (::playerEventsCollector.isInitialized)
                    playerEventsCollector.removeStatsListener()
            }

        }
    }

    /**
     * Builds a new player on each call and releases the previous one. The activity is passed as
     * the MediaSource.Factory. Seek increments of 10 s match the 10 s forward check in
     * updateSeekControls. The stream prepares from defaultStreamUrl before the view is attached.
     * Replay mode starts the position job; otherwise playback resumes at the position saved by
     * stopExoPlayer.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initExoPlayer() {
        AppLogger.d("@@LiveSessionActivity", "initExoPlayer: ")
        mLiveSessionViewModel.isPlaybackStarted = false
        binding?.surfaceView?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE

        if (isFullScreenResize) {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        } else {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }

        val bandwidthMeter: BandwidthMeter = DefaultBandwidthMeter.Builder(this).build()

        val videoTrackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()

        trackSelector = DefaultTrackSelector(this, videoTrackSelectionFactory)

        // Buffers up to 30 000 000 bytes and lets time thresholds take priority over the byte
        // limit.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setTargetBufferBytes(30000000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()


        if (::simpleExoplayer.isInitialized) {
            AppLogger.warn(
                "@@LiveSessionActivity",
                "Exo Player was already init releasing it"
            )
            simpleExoplayer.release()
        }

        // create renderer
        val renderFactory = DefaultRenderersFactory(this)

        // create analytics collector
        val analyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)

        // create simpleExoplayer instance
        simpleExoplayer = ExoPlayer.Builder(
            this,
            renderFactory,
            this,
            trackSelector,
            loadControl,
            bandwidthMeter,
            analyticsCollector
        ).setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)


        preparePlayer(defaultStreamUrl)

        binding?.playerView?.player = simpleExoplayer

        if (!isPipEnabled) {
            isPipEnabled = true
        }

        simpleExoplayer.playWhenReady = true

        if (mLiveSessionViewModel.isReplayMode) {
            setupTimeBar()
            simpleExoplayer.seekTo(simpleExoplayer.duration)
            updatePlayerProgress()
            startSeekIncrementJob()
        } else {
            simpleExoplayer.seekTo(currentWindowIndex, lastEventTime)
        }

        simpleExoplayer.addListener(object : Player.Listener {

            override fun onPlayerError(error: PlaybackException) {
                when (error) {
                    is ExoPlaybackException -> {
                        when (error.type) {
                            ExoPlaybackException.TYPE_SOURCE -> {
                                AppLogger.warn(
                                    "@@LiveSessionActivity",
                                    "onPlayerError: TYPE_SOURCE: " + error.sourceException.message
                                )

                                // A source error re-prepares the same URL only when the view model
                                // allows retries and reports the stream as reconnectable.
                                if (mLiveSessionViewModel.isRetryAllowed && mLiveSessionViewModel.isReconnectable()) {
                                    CoroutineScope(Dispatchers.Main).launch {

                                        preparePlayer(defaultStreamUrl)

                                    }

                                }
                                reportPlayerError(error, false)
                            }

                            ExoPlaybackException.TYPE_RENDERER -> {
                                AppLogger.warn(
                                    "@@LiveSessionActivity",
                                    "onPlayerError: TYPE_RENDERER: " + error.rendererException.message
                                )
                                // A renderer error re-prepares after 2 s; unexpected and remote
                                // errors are only reported.
                                runDelayed({ preparePlayer(defaultStreamUrl) }, 2000)
                                reportPlayerError(error, false)
                            }

                            ExoPlaybackException.TYPE_UNEXPECTED -> {
                                AppLogger.warn(
                                    "@@LiveSessionActivity",
                                    "onPlayerError: TYPE_UNEXPECTED: " + error.unexpectedException.message
                                )
                                reportPlayerError(error, false)
                            }

                            ExoPlaybackException.TYPE_REMOTE -> {
                                AppLogger.warn(
                                    "@@LiveSessionActivity",
                                    "onPlayerError: TYPE_REMOTE: " + error.message
                                )
                                reportPlayerError(error, false)
                            }
                        }
                    }
                }
            }

            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                // Returns early whenever the stored metadata's mic flag is true, so none of the
                // state handling below runs then.
                if (isTutorMicOnOf()) {
                    return
                }

                when (playbackState) {

                    Player.STATE_IDLE -> {
                        AppLogger.d(
                            "@@LiveSessionActivity",
                            "onPlayerStateChanged: STATE_IDLE: " + playbackState
                        )
                        // An idle player is prepared again at once with the same URL.
                        runDelayed({ preparePlayer(defaultStreamUrl) }, 0)
                    }

                    Player.STATE_BUFFERING -> {
                        AppLogger.d(
                            "@@LiveSessionActivity",
                            "onPlayerStateChanged: STATE_BUFFERING: " + playbackState
                        )
                        setChatOpen(true)
                    }

                    Player.STATE_READY -> {
                        setChatOpen(false)
                        AppLogger.d(
                            "@@LiveSessionActivity",
                            "onPlayerStateChanged: STATE_READY: " + playbackState
                        )

                        if (isTutor) {
                            CoroutineScope(Dispatchers.Main).launch { updatePlayerProgress() }
                        }
                    }

                    Player.STATE_ENDED -> {
                        AppLogger.d(
                            "@@LiveSessionActivity",
                            "onPlayerStateChanged: STATE_ENDED: " + playbackState
                        )
                        // The end of the stream triggers cleanup only when the view model already
                        // marks the session ended.
                        if (mLiveSessionViewModel.isSessionEnded()) onSessionEnded()

                    }
                }
            }


            override fun onRenderedFirstFrame() {
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "initExoPlayer: onRenderedFirstFrame: "
                )
                binding?.loadingText?.let { ViewUtils.hide(it) }
                binding?.loadingLayout?.visibility = View.GONE
                binding?.loadingMessageText?.visibility = View.GONE

                showPlaybackControls()
                resetSessionState(this@LiveSessionActivity)


                updatePlaybackStatus(1, true)
            }

            override fun onVideoSizeChanged(
                videoSize: VideoSize
            ) {

                AppLogger.d(
                    "@@LiveSessionActivity",
                    "onVideoSizeChanged: width :" + videoSize.width +
                            " height :" + videoSize.height
                )
                HashMap<String, String>().put(
                    "Video resolution",
                    " width :" + videoSize.width + " height :" + videoSize.height
                )

                // The quality menu is built from the current track selector only while the quality
                // button is hidden, so later size changes do not rebuild it. The button appears
                // once at least one quality exists.
                val isQualityButtonVisible =
                    binding?.playerControls?.qualityButton?.visibility == View.VISIBLE

                if (!isQualityButtonVisible) {
                    mLiveSessionViewModel.setVideoQualities(trackSelector)
                    bitratePopupMenu = BitratePopupMenu(
                        dataManager.apiService
                    ) { updatePlayerProgress() }
                    mLiveSessionViewModel.videoHeight = videoSize.height.toString()

                    bitratePopupMenu.show(
                        this@LiveSessionActivity,
                        trackSelector,
                        mLiveSessionViewModel.getVideoQualities()
                    )

                    if (mLiveSessionViewModel.getVideoQualities().size > 0) {
                        binding?.playerControls?.qualityButton?.let { ViewUtils.show(it) }
                    }
                }

            }


        })

        simpleExoplayer.addAnalyticsListener(object : AnalyticsListener {

            override fun onAudioCodecError(
                eventTime: AnalyticsListener.EventTime,
                audioCodecError: Exception
            ) {
                super.onAudioCodecError(eventTime, audioCodecError)
                AppLogger.warn(
                    "@@LiveSessionActivity",
                    "onAudioCodecError: " + audioCodecError.message
                )
                reportAudioError(
                    audioCodecError,
                    false
                )
            }

            override fun onAudioSinkError(
                eventTime: AnalyticsListener.EventTime,
                audioSinkError: Exception
            ) {
                super.onAudioSinkError(eventTime, audioSinkError)
                val noOfWindows =
                    eventTime.currentTimeline.windowCount
                audioSinkError.printStackTrace()
                AppLogger.warn(
                    "@@LiveSessionActivity",
                    "onAudioSinkError: " + noOfWindows + " " + Unit
                )
                reportAudioError(
                    audioSinkError,
                    false
                )
                // An audio sink failure skips to the next item and jumps to the live edge on the
                // UI thread.
                runOnUiThread {
                    simpleExoplayer.next()
                    onSkippedToNext()
                }
            }
        })
    }

    /**
     * A tutor who should see the count starts with the formatted count for one participant.
     */
    fun setDefaultParticipantCountForTutor() {
        if (mLiveSessionViewModel.shouldShowParticipantCount() && isTutor) {
            AppLogger.d("@@LiveSessionActivity", "setDefaultParticipantCountForTutor: inside if")
            binding?.playerControls?.participantCountText?.text =
                mLiveSessionViewModel.formatParticipantCount(count = 1, raisedHandCount = 1)
        }
    }

    /**
     * Sinks are removed before the renderer is released, and the tracks are cleared so nothing
     * renders into it afterwards. The view swap is posted to run after this pass.
     */
    fun disposeWebRtcView() {
        AppLogger.d("@@LiveSessionActivity", "disposeWebRtcView: ")
        binding?.webRtcRenderer?.let { renderer ->

            mLiveSessionViewModel.getLocalVideoTrack()?.removeSink(renderer)
            mLiveSessionViewModel.getRemoteVideoTrack()?.removeSink(renderer)

            mLiveSessionViewModel.setLocalVideoTrack(null)
            mLiveSessionViewModel.setRemoteVideoTrack(null)
            renderer.release()
            mLiveSessionViewModel.setRenderingActive(false)
        }
        runDelayed({
            binding?.playerView?.let { ViewUtils.hide(it) }
            binding?.webRtcRenderer?.let { ViewUtils.show(it) }
        }, 0L)
    }

    /**
     * Replaces the holder's SDK with a new instance on each call. A tutor joins with metadata
     * describing their mic, video and chat state, while a student joins without metadata and, when
     * a stream URL is known and the session has not started, begins playback at once. The user id
     * is the display name, and this activity receives the SDK callbacks.
     */
    fun initHmsSdk(token: String) {
        AppLogger.d("@@LiveSessionActivity", "initHmsSdk: ")
        HmsSdkHolder.setSdk(HMSSDK.Builder(this).setTrackSettings(buildTrackSettings()).build())

        var metaData: HMSMetaData? = null
        if (isTutor) {
            val micStatus = if (mLiveSessionViewModel.getLocalPeerState().mic) {
                "TUTOR_MIC_UNMUTED"
            } else {
                "TUTOR_MIC_MUTED"
            }

            val videoStatus = if (mLiveSessionViewModel.getLocalPeerState().cam) {
                "TUTOR_VIDEO_ENABLED"
            } else {
                "TUTOR_VIDEO_DISABLED"
            }

            val chatStatus = if (HmsSdkHolder.isChatDisabled()) {
                "CHAT_DISABLED"
            } else {
                "CHAT_ENABLED"
            }

            HmsSdkHolder.setMetaDataFlags(
                !mLiveSessionViewModel.getLocalPeerState().mic,
                !mLiveSessionViewModel.getLocalPeerState().cam,
                HmsSdkHolder.isChatDisabled(),
                dataManager.isLiveFeatureEnabled(),
                mLiveSessionViewModel.isRecordingOn()
            )

            metaData = HMSMetaData(
                chatStatus = chatStatus,
                micStatus = micStatus,
                videoStatus = videoStatus,
                tutorRecordingState = mLiveSessionViewModel.isRecordingOn()
            )
            if (ViewUtils.isNotEmpty(hlsUrl2)) {
                lifecycleScope.launch(Dispatchers.Main) {
                    showToast(getString(R.string.your_live_session_is_starting_soon))
                }
            }
        } else {
            showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
            if (ViewUtils.isNotEmpty(hlsUrl2) &&
                !mLiveSessionViewModel.isSessionStarted()
            ) {
                hlsUrl2?.let { url ->
                    startPlayback(url)
                }
            }

            if (mLiveSessionViewModel.isSessionStarted()) {
                binding?.playerControls?.muteIcon?.let { ViewUtils.hide(it) }
            }
        }
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: token: $token")
        val hmsConfig = if (metaData != null) {
            HMSConfig(
                dataManager.getUserId().toString(),
                token,
                Gson().toJson(metaData)
            )
        } else {
            HMSConfig(
                dataManager.getUserId().toString(),
                token
            )
        }

        HmsSdkHolder.getSdk()?.join(
            hmsConfig,
            this@LiveSessionActivity
        )
    }

    /**
     * The dialog is built once and kept; each call still adds another observer to the
     * internet-flow live data.
     */
    fun observeInternetFlowNotWorkingDialog() {
        AppLogger.d("@@LiveSessionActivity", "observeInternetFlowNotWorkingDialog: ")
        if (dialogFour == null) {
            updateState(6, "initialiseFallbackAlertDialog")
            dialogFour = createNetworkErrorDialog()
        }
        mLiveSessionViewModel.getInternetFlowLiveData().observe(this) { value: Boolean? ->
            onInternetFlowChanged(this, value)
        }
    }

    fun updateEndButtonText() {
        val endButtonText = if (isTutor)
            getString(R.string.end_live)
        else
            getString(R.string.leave)
        binding?.playerControls?.endLeaveText?.text = endButtonText

    }

    /**
     * Changes views only in landscape, when the overlay and the player controls are not showing.
     * Every call restarts the 3 s timer whose finish runs hideStreamViews(false).
     */
    fun showStatusOverlay(message: String) {
        if (!isPortraitMode()) {
            if (binding?.overlayLayout?.isVisible != true) {
                if (binding?.playerControls?.root?.isVisible != true) {
                    binding?.statusIcon?.let { ViewUtils.hide(it) }
                    binding?.statusText?.let { ViewUtils.hide(it) }
                    binding?.statusText?.text = message
                }
                binding?.playerControls?.liveBadgeIcon?.let { ViewUtils.hide(it) }
                binding?.playerControls?.statusLabel?.let { ViewUtils.hide(it) }
                binding?.playerControls?.statusLabel?.text = message
            }
        }
        countDownTimer3?.cancel()
        startCountDownTimer()
    }

    /**
     * Returns early while a countdown is running (isLandscape). Options without text are labelled
     * by position starting at 'A' (65), and the counter advances for every option. For example,
     * options "", "Yes", "" become "A", "Yes", "C".
     */
    fun setPollData(
        poll: CreatedPollData?,
        markAttempted: Boolean
    ) {
        if (isLandscape) return

        isAutoJoinPending = false

        createdPoll = poll

        val options = poll?.optionList ?: emptyList()
        var asciiStart = 65  // 'A'
        options.forEach { opt ->
            if (opt.text == "") {
                opt.text = asciiStart.toChar().toString()
            }
            asciiStart += 1
        }

        if (!mLiveSessionViewModel.isPollOpen()) {
            mLiveSessionViewModel.setPollOptions(ArrayList())
        }
        runOnUiThread {
            onPollStarted(markAttempted, this)
        }
    }

    /**
     * Copies the existing session's duration, title, batch code, type, logging flag and stream
     * key, then asks the view model to load stream details. An empty title leaves the title view
     * unchanged.
     */
    fun applyExistingSession(data: ExistingData) {
        elapsedMillis = data.expectedDuration
        lastStatsTime = elapsedMillis + 300
        isFullScreenResize = (data.isWeb == 1)
        data.isSchedule
        sessionTitle = data.title
        chatInput = data.batchCode
        mLiveSessionViewModel.setSessionType(data.type)

        mLiveSessionViewModel.setLocalLogEnabled(data.isLocalLogEnabled)
        if (data.streamKey != null)
            mLiveSessionViewModel.setStreamKey(data.streamKey)

        if (sessionTitle != "") {
            binding?.playerControls?.sessionTitleText?.text = sessionTitle
        }



        mLiveSessionViewModel.startStreamDetails()

    }

    /**
     * Starts the join flow once, unless the view model reports an auto-join already done or an AI
     * session active.
     */
    fun doAntMediaTask() {
        AppLogger.d("@@LiveSessionActivity", "doAntMediaTask: ")
        if (!mLiveSessionViewModel
                .isAutoJoinCompleted() &&
            !mLiveSessionViewModel.isAiSessionActive()
        ) {
            initSession()
            mLiveSessionViewModel.setAutoJoinStarted(true)
        }
    }

    /**
     * The four view-model observers are added only while the view model says it is not observing
     * yet. The live-status observer is added on every call.
     */
    fun observeViewModel() {
        if (!mLiveSessionViewModel
                .isObserving()
        ) {
            mLiveSessionViewModel.getMicStateLiveData()
                .observe(this) { value: Boolean? -> onLowNetworkChanged(this, value) }
            mLiveSessionViewModel.getHandRaiseLiveData()
                .observe(this) { value: Boolean? -> onHandRaiseClickedChanged(this, value == true) }
            mLiveSessionViewModel.getMetaDataLiveData()
                .observe(this) { values ->
                    onMetaDataUpdated(this, values)
                }
            mLiveSessionViewModel.getMetaDataChangesLiveData()
                .observe(this) { values ->
                    onMetaDataChanged(this, values)
                }
        }

        mLiveSessionViewModel.getLiveStatusLiveData()
            .observe(this) { isLive: Boolean? -> onLiveStatusChanged(this, isLive == true) }
    }

    /**
     * Same as applyExistingSession, but the type is converted through
     * CurrencyFormatter.toSessionType, and a null type leaves the stored type unchanged.
     */
    fun applyExistingSessionV3(data: ExistingDataV3) {
        elapsedMillis = data.expectedDuration
        lastStatsTime = elapsedMillis + 300
        isFullScreenResize = (data.isWeb == 1)
        data.isSchedule
        sessionTitle = data.title
        chatInput = data.batchCode
        val sessionType = data.type
        if (sessionType != null)
            mLiveSessionViewModel.setSessionType(
                CurrencyFormatter.getInstance().toSessionType(sessionType)
            )
        mLiveSessionViewModel.setLocalLogEnabled(data.isLocalLogEnabled)
        if (data.streamKey != null)
            mLiveSessionViewModel.setStreamKey(data.streamKey)

        if (sessionTitle != "") {
            binding?.playerControls?.sessionTitleText?.text = sessionTitle
        }

        mLiveSessionViewModel.startStreamDetails()
    }

    /**
     * Skipped while a poll is open or the live tag is hidden. When going live, the go-live tag and
     * duration replace the live tag.
     */
    fun showMicStatus() {
        if (mLiveSessionViewModel.isPollOpen()) {
            return
        }

        if (!mLiveSessionViewModel.isLiveTagVisible()) return

        lifecycleScope.launch(Dispatchers.Main) {
            if (mLiveSessionViewModel.isGoingLive()) {
                updateStreamState(this@LiveSessionActivity, false)
                binding?.playerControls?.let {
                    ViewUtils.hide(it.tvLiveTag)
                    ViewUtils.show(it.tvGoLiveTag)
                    ViewUtils.show(it.tvDuration)
                }
            }
            binding?.playerControls?.micButton?.let { ViewUtils.hide(it) }
            binding?.playerControls?.micButton?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic,
                    theme
                )
            )

            binding?.playerControls?.micButton?.isClickable = true
        }
    }

    /**
     * Ends the room for every peer with the lock flag set. If that fails, the tutor only leaves.
     * On success the screen-share sink is detached and the renderer released before cleanup.
     */
    fun endSession() {
        HmsSdkHolder.getHmsSdk()?.endRoom(
            "Tutor ended session! Thanks for coming!",
            true,
            object : HMSActionResultListener {
                override fun onError(error: HMSException) {
                    AppLogger.e("@@LiveSessionActivity", "endRoom: Error: $error")
                    leaveRoom()
                }

                override fun onSuccess() {
                    if (mLiveSessionViewModel.isScreenShared()) {
                        binding?.surfaceViewRenderer?.let {
                            getScreenShareTrack()?.removeSink(it)
                        }
                        binding?.surfaceViewRenderer?.release()
                    }
                    onRoomEnded()
                }
            })
    }

    /**
     * Starting a scrub sets isCallEnded through setSessionEnding, which blocks rejoins for its
     * duration. Stopping records whether the user moved backwards, seeks, redraws the bar and
     * clears the flag.
     */
    fun setupTimeBar() {
        binding?.layoutPlayerControls?.timeBar?.let { exoTimeBar ->
            exoTimeBar.setPlayedColor(exoTimeBar.resources.getColor(R.color.colorPrimary))
            exoTimeBar.setScrubberColor(exoTimeBar.resources.getColor(R.color.white))
            exoTimeBar.setUnplayedColor(exoTimeBar.resources.getColor(R.color.color_CED5E0))

            exoTimeBar.addListener(object : TimeBar.OnScrubListener {
                override fun onScrubMove(timeBar: TimeBar, position: Long) {}

                override fun onScrubStart(timeBar: TimeBar, position: Long) {
                    setSessionEnding(true)
                }

                override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                    setHandRaised(this@LiveSessionActivity, position < simpleExoplayer.currentPosition)
                    simpleExoplayer.seekTo(position)
                    onSeekCompleted()
                    seekToPosition(position)
                    setSessionEnding(false)
                }
            })
        }
    }

    /**
     * Shows the side panel and places the video to its left with 16 dp margins and rounded
     * corners. The WebRTC renderer switches to aspect-fill.
     */
    fun setFitScreenView() {
        AppLogger.d("@@LiveSessionActivity", "setFitScreenView: ")
        binding?.sidePanel?.let {
            ViewUtils.show(it)
        }
        updateControlsVisibility()
        updateViewVisibility(true)
        hideStreamViews(isHandRaised = true)

        binding?.layoutPlayerControls?.root?.let {
            ViewUtils.show(it)
        }

        binding?.layoutPlayerControls?.root?.let {
            ViewUtils.show(it)
        }

        binding?.layoutPlayerControls?.ivFullScreen?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_maximize, null))

        val constraintMargin = ImageUtils.dpToPx(16f)
        binding?.videoContainer?.let { imageView ->
            (imageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                startToStart = binding?.parentLayout?.id!!
                endToStart = binding?.sidePanel?.id!!
                topToTop = binding?.parentLayout?.id!!
                bottomToBottom = binding?.parentLayout?.id!!

                height = ViewGroup.LayoutParams.MATCH_PARENT
                width = 0
                marginStart = constraintMargin
                marginEnd = constraintMargin
                topMargin = constraintMargin
                bottomMargin = constraintMargin
                imageView.layoutParams = this
            }
        }
        binding?.videoContainer?.setBackgroundResource(R.drawable.less_rounded_corners)
        mLiveSessionViewModel.setScalingTypeName(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
        binding?.surfaceViewRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    }

    fun showMessageOnUiThread(message: String) {
        runOnUiThread {
            showNetworkError(this, message)
        }
    }

    /**
     * Called by ExoPlayer when it gets MediaItems directly, through the factory passed to the
     * builder.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        return DefaultMediaSourceFactory(getDataSourceFactory()).createMediaSource(mediaItem)
    }

    /**
     * HMS sessions end by entity name and liveSessionId. Other sessions register the end-response
     * observer first, which cleans up once the reply arrives.
     */
    fun endLiveSession() {
        AppLogger.d("@@LiveSessionActivity", "endLiveSession: ")
        showDisconnectingProgress()
        if (mLiveSessionViewModel.isHmsSession()) {
            mLiveSessionViewModel.endHmsSession(
                EndSessionRequest(
                    classParams.entityName,
                    liveSessionId
                )
            )
        } else {
            mLiveSessionViewModel.getEndLiveClassResponse().observe(this) { response ->
                onEndLiveSessionResponse(this@LiveSessionActivity, response)
            }
            mLiveSessionViewModel.endLiveClass(
                liveSessionId,
                null, isAgora
            )
        }
    }

    /**
     * Picks the step by session kind and role. A tutor rejoining an HMS session fetches the
     * existing V3 session first; other HMS joins go straight to joinHmsSession. Non-HMS tutors
     * fetch the existing session, and non-HMS students create one named by title and time. Each
     * branch then continues to the join through its response handler.
     */
    fun initSession() {
        AppLogger.d("@@LiveSessionActivity", "initSession: ")
        // When liveSessionId is still -1, no join, fetch or create is started.
        if (liveSessionId != -1) {
            val sessionName =
                sessionTitle + " " + CommonUtils.formatTimestamp(Calendar.getInstance().timeInMillis, DateUtils2.DATE_FORMAT)
            if (isNoInternetShown) {
                mLiveSessionViewModel.reconnectSession()
                return
            }

            if (mLiveSessionViewModel.isHmsSession()) {
                if (isTutor) {
                    if (classParams.getRejoin()) {
                        mLiveSessionViewModel.getExistingSessionV3Response().observe(this) { sessionImap ->
                            onExistingSessionV3(this@LiveSessionActivity, sessionImap)
                        }
                        mLiveSessionViewModel.fetchExistingSessionV3(
                            classParams.getEntityType(),
                            liveSessionId, currentIndex
                        )
                    } else {
                        joinHmsSession()
                    }
                } else {
                   joinHmsSession()
                }
            } else {
                if (isTutor) {
                    mLiveSessionViewModel.getExistingSessionResponse().observe(this) { sessionImap ->
                        onExistingSession(this@LiveSessionActivity, sessionImap)
                    }
                    mLiveSessionViewModel.fetchExistingSession(
                        liveSessionId, isAgora
                    )
                } else {
                    mLiveSessionViewModel.getExistingSessionResponse().observe(this) { sessionImap ->
                        onSessionFetched(this@LiveSessionActivity, sessionImap)
                    }
                    mLiveSessionViewModel.createSession(
                        liveSessionId,
                        isTutor,
                        sessionId,
                        currentIndex,
                        mLiveSessionViewModel.getUserId(),
                        sessionName,
                        isAgora, classParams
                    )
                }
            }
        }
    }

    /**
     * Hides the side panel and controls and lets the video fill the parent with no margins on a
     * black background. updateScreenMode re-applies the orientation layout first.
     */
    fun setFullScreenView() {
        AppLogger.d("@@LiveSessionActivity", "setFullScreenView: ")
        binding?.sidePanel?.let {
            ViewUtils.hide(it)
        }

        updateScreenMode()
        binding?.layoutPlayerControls?.ivFullScreen?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_minimize, null))
        binding?.layoutPlayerControls?.root?.let {
            ViewUtils.hide(it)
        }

        binding?.videoContainer?.let { imageView ->
            (imageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                startToStart = binding?.parentLayout?.id!!
                endToEnd = binding?.parentLayout?.id!!
                topToTop = binding?.parentLayout?.id!!
                bottomToBottom = binding?.parentLayout?.id!!
                // Drop the constraint to the side panel so the video fills the parent
                endToStart = -1

                height = ViewGroup.LayoutParams.MATCH_PARENT
                width = ViewGroup.LayoutParams.MATCH_PARENT
                marginStart = 0
                marginEnd = 0
                topMargin = 0
                bottomMargin = 0
                imageView.layoutParams = this
            }
        }
        binding?.videoContainer?.setBackgroundResource(0)
        binding?.videoContainer?.setBackgroundColor(resources.getColor(R.color.black))
    }

    /**
     * State 0 is the waiting layout and 1 the live layout; any other value applies only the
     * webinar adjustments below. In the live state hand-raise controls appear only outside
     * broadcast mode, when hand raise is enabled and not hidden, which also starts the live timer
     * (a player rebuild).
     */
    fun setMenuVisibility(sessionState: Int, statusShow: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "setMenuVisibility: ")
        when (sessionState) {
            0 -> {
                binding?.localVideoRenderer?.let { ViewUtils.show(it) }
                binding?.playerControls?.ivSwitchCamera?.let { ViewUtils.hide(it) }
                binding?.playerControls?.tvLiveDuration?.let { ViewUtils.hide(it) }
                binding?.tvSessionStatus?.let { ViewUtils.show(it) }
                binding?.tvWaitingHint?.let { ViewUtils.show(it) }
                updateAudioControls()
                binding?.tvHandRaiseLabel?.let { ViewUtils.hide(it) }
                binding?.playerControls?.ivVideoQuality?.let { ViewUtils.hide(it) }
                binding?.playerControls?.ivSpeaker?.let { ViewUtils.show(it) }
                binding?.playerControls?.ivHandRaise?.let { ViewUtils.show(it) }
                binding?.playerControls?.tvRecording?.let { ViewUtils.show(it) }
                binding?.playerControls?.tvLiveTag?.let { ViewUtils.hide(it) }
                binding?.playerControls?.ivLayoutToggle?.let { ViewUtils.show(it) }
                postHandRaiseUpdate(false)

                // Hide reconnecting overlay
                binding?.tvReconnecting?.let { ViewUtils.hide(it) }
            }
            1 -> {
                AppLogger.d("@@LiveSessionActivity", "setMenuVisibility: hiding handraise icons")
                binding?.tvHandRaiseCount?.setVisibility(View.GONE)
                binding?.playerControls?.ivHandRaise?.let { ViewUtils.hide(it) }
                binding?.playerControls?.ivMicStatus?.let { ViewUtils.hide(it) }
                if (!statusShow) {
                    updateControlsVisibility()
                }
                binding?.playerControls?.ivSwitchCamera?.let { ViewUtils.show(it) }
                binding?.playerControls?.tvLiveDuration?.let { ViewUtils.makeInvisible(it) }
                binding?.tvSessionStatus?.let { ViewUtils.hide(it) }
                binding?.tvWaitingHint?.let { ViewUtils.hide(it) }
                binding?.tvHandRaiseLabel?.let { ViewUtils.show(it) }

                if (mLiveSessionViewModel.isBroadcastMode()) {
                    binding?.playerControls?.let {
                        ViewUtils.hide(it.ivVideoQuality)
                        ViewUtils.show(it.tvLiveTag)
                    }
                } else if (!mLiveSessionViewModel.isHandRaiseEnabled() || mLiveSessionViewModel.isHandRaiseHidden()) {
                    binding?.playerControls?.tvLiveTag?.let { ViewUtils.show(it) }
                    postHandRaiseUpdate(false)
                } else if (binding != null && binding?.playerControls != null) {
                    postHandRaiseUpdate(true)
                    startLiveTimer()
                }

                hideMicStatus()
                binding?.playerControls?.let {
                    ViewUtils.makeInvisible(it.tvRecording)
                }
                if (isPortraitMode()) {
                    binding?.playerControls?.ivLayoutToggle?.let { ViewUtils.hide(it) }
                }
            }
        }

        // Webinars show the session status only to the tutor and hide the waiting hint and
        // hand-raise label for everyone.
        if (mLiveSessionViewModel.isWebinarMode()) {
            if (isTutor) {
                binding?.tvSessionStatus?.let {
                    ViewUtils.show(it)
                }
            } else {
                binding?.tvSessionStatus?.let {
                    ViewUtils.hide(it)
                }
            }
            binding?.tvWaitingHint?.let {
                ViewUtils.hide(it)
            }
            binding?.tvHandRaiseLabel?.let {
                ViewUtils.hide(it)
            }
        }
    }

    /**
     * Confirming ends the room for every peer through endSession; declining only closes the
     * dialog.
     */
    fun showEndSessionDialog() {
        val confirmDialog = NewCommonMessageDialog.newInstance(
            getString(R.string.end_session), getString(R.string.continue_session),
            getString(R.string.no_attendees_warning), getString(R.string.no_attendees_have_joined_your_live_session)
        )
        confirmDialog.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                endSession()
                confirmDialog.dismiss()
            }

            override fun onNegativeClick() {
                confirmDialog.dismiss()
            }
        })
        confirmDialog.show(supportFragmentManager, getString(R.string.no_attendees_warning))
    }

    /**
     * Runs only in landscape, while the status layout is not visible. It restarts the 3 s hide
     * timer.
     */
    fun hideLiveControls() {
        if (!isPortraitMode()) {
            if (binding?.layoutStatus?.visibility != View.VISIBLE){
                hideStatusViews()
                binding?.playerControls?.ivCloseSession?.let {
                    ViewUtils.show(it)
                }
                binding?.playerControls?.tvSessionTimer?.let {
                    ViewUtils.show(it)
                }
                countDownTimer2?.cancel()
                startHideTimer()
            }
        }
    }

    fun setProgressTimerFragment(progressTimerFragment: NewProgressTimerFragment?) {
        this.progressTimerFragment = progressTimerFragment
    }

    /**
     * The status icon and text are shown only while the player controls are not visible.
     */
    fun hideStatusViews() {
        if (binding?.playerControls?.root?.visibility != View.VISIBLE) {
            binding?.ivStatusIcon?.let {
                ViewUtils.show(it)
            }
            binding?.tvStatus?.let {
                ViewUtils.show(it)
            }
        }
    }

    /**
     * Posts LiveClassEndedEvent with endClassFlag, clears the SDK holder and opens
     * EndSessionActivity before finishing.
     */
    fun exitLiveSession() {
        runOnUiThread {
            hideStatusLayout(this@LiveSessionActivity)
        }
        (application as ValmeraApplication).getRxBus().send(LiveClassEndedEvent(endClassFlag))
        HmsSdkHolder.clear()

        startEndSessionActivity()

        finish()
    }

    /**
     * Session events are subscribed on the io scheduler and handled on the UI scheduler.
     * performCleanUp disposes the composite.
     */
    fun subscribeToUpdates() {
        compositeDisposable.add(
            SessionManager.getInstance().getEventBus().toObservable()
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { observeLiveEvents(it) },
                    { logObserverError(it) }
                )
        )

        lifecycleScope.launch {
            mLiveSessionViewModel.endTimeMillis()
        }
    }

    /**
     * The poll, view-state and metadata observers are skipped in webinar mode; the rest are always
     * added. Each stream only forwards its value to a handler.
     */
    fun setObservers() {
        AppLogger.d("@@LiveSessionActivity", "setObservers: ")
        if (!mLiveSessionViewModel.isWebinarMode()) {
            mLiveSessionViewModel.pollOptionData().observe(this) { pollOption ->
                pollOption?.let {
                    onPollOptionSelected(it)
                }
            }

            mLiveSessionViewModel.viewStateData().observe(this) { viewState ->
                viewState?.let {
                    applyViewState(it)
                }
            }

            mLiveSessionViewModel.metaData().observe(this) { metaData ->
                metaData?.let {
                    handleMetaDataUpdate(metaData)
                }
            }
        }

        mLiveSessionViewModel.participantsData().observe(this) { participants ->
            participants?.let {
                participantList(it)
            }
        }

        mLiveSessionViewModel.blockMessageData().observe(this) { msg ->
            msg?.let {
                showGenericCustomToast(it, R.drawable.ic_new_blocked_user)
            }
        }

        mLiveSessionViewModel.toastMessageData().observe(this, { msg ->
            msg?.let {
                showCustomToast(it)
            }
        })

        mLiveSessionViewModel.participantCountData().observe(this) { integer ->
            onParticipantCountChanged(integer)
        }

        mLiveSessionViewModel.courseListData().observe(this) { courseListResponse ->
            courseListResponse?.let {
                onCourseDetails(it)
            }
        }

        mLiveSessionViewModel.refreshStatusData().observe(this) { status ->
            onRefreshRequest(status)
        }

        mLiveSessionViewModel.courseDetailsData().observe(this) { courseDetails ->
            courseDetails?.let {
                onCourseDetailsLoaded(it)
            }
        }

        mLiveSessionViewModel.speakerStateData().observe(this) { isSpeakerOn ->
            onSpeakerStateChanged(isSpeakerOn)
        }

        mLiveSessionViewModel.cameraStateData().observe(this) { isCameraOn ->
            onCameraStateChanged(isCameraOn)
        }

        mLiveSessionViewModel.peerCallStateData().observe(this) { status ->
            onPeerToPeerCallStateUpdate(status)
        }

    }

    /**
     * Shows a blocked or unblocked toast only when the view model flags a change, then clears the
     * flag. Chat action 0 reports a pin and 1 a block; the metadata is applied on the UI thread.
     */
    fun handleMetaDataUpdate(metaDataValues: HMSMetaDataValues) {
        if (mLiveSessionViewModel.isBlockStatusChanged()) {
            if (mLiveSessionViewModel.isUserBlocked()) {
                val msg = String.format(getString(R.string.blocked_from_the_live_session), mLiveSessionViewModel.getBlockedUserName())
                showGenericCustomToast(msg, icon = R.drawable.ic_new_blocked_user)
            } else {
                val msg = String.format(getString(R.string.unblocked_from_the_live_session), mLiveSessionViewModel.getBlockedUserName())
                showGenericCustomToast(msg, icon = R.drawable.ic_new_unblocked_user)
            }
            mLiveSessionViewModel.setBlockStatusChanged(false)
        }
        when (mLiveSessionViewModel.getChatAction()) {
            0 -> {
                showGenericCustomToast(getString(R.string.message_pinned_successfully), null)
            }
            1 -> {
                if (mLiveSessionViewModel.isUserBlocked()) {
                    showGenericCustomToast(getString(R.string.user_blocked_successfully), null)
                }
            }
            else -> {
            }
        }

        runOnUiThread {
            applyMetaData(metaDataValues)
        }
    }

    fun fetchIfNeeded() {
        if (!mLiveSessionViewModel.isDataLoaded()) mLiveSessionViewModel.loadData()
    }

    /**
     * Shown after 800 ms and hidden 3 s later, in a scope not tied to the lifecycle. Calls that
     * overlap share one toast layout, so an earlier call's hide can remove a later message before
     * its 3 s pass.
     */
    fun showGenericCustomToast(message: String, icon: Int? = null) {
        CoroutineScope(Dispatchers.Main).launch {
            delay(800)
            binding?.tvToastMessage?.text = message

            // Show toast layout
            binding?.layoutToast?.let { ViewUtils.show(it) }

            // Show icon if provided, otherwise hide it
            if (icon != null) {
                binding?.ivToastIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, icon, theme)
                )
            } else {
                binding?.ivToastIcon?.let { ViewUtils.hide(it) }
            }
            binding?.ivToastIcon?.setColorFilter(
                ContextCompat.getColor(this@LiveSessionActivity, R.color.white),
                PorterDuff.Mode.SRC_IN
            )

            // Wait for 3 seconds, then hide the toast
            delay(3000)

            binding?.layoutToast?.let { ViewUtils.hide(it) }
        }
    }

    /**
     * Mirroring applies only when isFullScreen2 is true and the view model reports facing 1. The
     * renderer is initialised on the shared EGL context so it can draw the SDK's frames.
     */
    fun initSurfaceView() {
        AppLogger.d("@@LiveSessionActivity", "initSurfaceView: ")
        binding?.surfaceView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        mLiveSessionViewModel.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
        if (isFullScreen2) {
            if (mLiveSessionViewModel.getCameraFacing() == 1) binding?.surfaceView?.setMirror(true)
        }
        binding?.surfaceView?.init(SharedEglContext.getContext(), null)
    }

    /**
     * Works as a toggle. When the side container is hidden the fragment replaces its content; when
     * it is visible, any call closes the current panel, whichever fragment was passed. The
     * orientation layout is re-applied afterwards.
     */
    fun showSideMenuFragment(fragment: Fragment) {
        AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: ")
        if (binding?.fragmentContainer?.visibility == View.GONE) {
            AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: showing fragment")
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
            binding?.fragmentContainer?.let { ViewUtils.show(it) }
        } else {
            AppLogger.d("@@LiveSessionActivity", "showSideMenuFragment: disposing fragment")
            disposeSideMenu()
        }
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        handleOrientationChanges(isPortrait)
    }

    /**
     * Posted on the main dispatcher so background callers can show it.
     */
    fun genericToastMessage(message: String, length: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@LiveSessionActivity, message, length).show()
        }
    }

    fun initViews() {
        AppLogger.d("@@LiveSessionActivity", "initViews: ")
        setupSeekBar()
        setVideoRoundCorners(true)
    }

    /**
     * Runs on the next main-loop turn. Each known network status gets its own tint and a centred
     * full-width bar raised 190 px for tutors or 250 px for students; other statuses get a
     * wrap-width sky-blue bar at the bottom. The message is also stored as the status text's
     * content description, and the snackbar layout is hidden again when the bar is dismissed.
     */
    @SuppressLint("WrongConstant")
    fun showSnackbar(message: String, duration: Int, networkStatus: Int) {
        lastErrorMessage = message

        runDelayed({
            setPollQuestionText(message)
            binding?.layoutSnackbar?.root?.visibility = View.VISIBLE
            snackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), message, duration)
            snackbar?.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    binding?.layoutSnackbar?.root?.visibility = View.GONE
                }
            })
            if (networkStatus == NetworkStatus.NETWORK_DISCONNECTED.ordinal) {
                snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.color_FF4C4C))
            } else if (networkStatus == NetworkStatus.NETWORK_CONNECTED.ordinal) {
                snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.color_34C176))
            } else if (networkStatus == NetworkStatus.SESSION_TIMER_UPDATE.ordinal
                || networkStatus == 0
            ) {
                snackbar?.setBackgroundTint(
                        ContextCompat.getColor(
                                this,
                                R.color.colorSkyBlue
                        )
                )
            } else if (networkStatus == NetworkStatus.TUTOR_NETWORK_DISCONNECTED.ordinal) {
                snackbar?.setBackgroundTint(
                    ContextCompat.getColor(
                        this,
                        R.color.gray_dark
                    )
                )
            }
            val params: FrameLayout.LayoutParams
            if (networkStatus == NetworkStatus.NETWORK_DISCONNECTED.ordinal
                || networkStatus == NetworkStatus.NETWORK_CONNECTED.ordinal
                || networkStatus == NetworkStatus.SESSION_TIMER_UPDATE.ordinal
                || networkStatus == NetworkStatus.TUTOR_NETWORK_DISCONNECTED.ordinal
                || networkStatus == 0
            ) {
                params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // The cast throws if the snackbar view has no snackbar_text child.
                val txtv =
                    snackbar?.view?.findViewById<TextView>(R.id.snackbar_text) as TextView
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    txtv.textAlignment = View.TEXT_ALIGNMENT_CENTER
                } else {
                    txtv.gravity = Gravity.CENTER_HORIZONTAL
                }
                txtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen._5ssp).toFloat())
                params.gravity =
                    Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                if (isTutor) {
                    snackbar?.view?.translationY = -190f
                } else {
                    snackbar?.view?.translationY = -250f
                }
            } else {
                snackbar?.setBackgroundTint(
                    ContextCompat.getColor(
                        this,
                        R.color.colorSkyBlue
                    )
                )

                params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.BOTTOM
            }
            snackbar?.view?.layoutParams = params
            // Mode 1 is the slide animation.
            snackbar?.setAnimationMode(1)
            snackbar?.show()

            if (isSessionInProgress() && mLiveSessionViewModel.shouldRefreshVideo()) {
                refreshVideoView(this@LiveSessionActivity)
            }
        }, 0L)
    }

    fun getChatFragment(): ChatFragment {
        return chatFragmentInitializer
    }

    /**
     * Initialises the renderer only once, whether the student entered WebRTC or it was already
     * started.
     */
    fun initWebRtc() {
        AppLogger.d("@@LiveSessionActivity", "initWebRtc: ")
        if (!mLiveSessionViewModel.isStudentInWebRtc() && !mLiveSessionViewModel.isWebRtcStarted()) {
            AppLogger.d("@@LiveSessionActivity", "initWebRtc: isStudentInWebRtc: false")
            initSurfaceView()
            mLiveSessionViewModel.setStudentInWebRtc(true)
            mLiveSessionViewModel.setWebRtcStarted(true)
        }
    }

    /**
     * Its single OK button runs onNegativeButton, which schedules cleanup at once.
     */
    fun createExitDialog(): AlertDialog {
        val mExitDialog = AlertDialog.Builder(this)
            .setPositiveButton("OK") { dialog, which -> onNegativeButton(this@LiveSessionActivity, dialog, which) }
            .setCancelable(false)
            .create()
        return mExitDialog
    }

    /**
     * Parses the local peer's metadata JSON; a missing SDK, peer or metadata returns null.
     */
    fun getStudentMetaData(): HmsStudentMetaData? {
        val sdk = HmsSdkHolder.getSdk()
        val localPeer = sdk?.localPeer
        val metadata = localPeer?.metadata
        if (metadata != null) {
            return GsonBuilder().create().fromJson(metadata, HmsStudentMetaData::class.java)
        } else {
            return null;
        }
    }

    /**
     * A network drop shows the persistent no-internet snackbar; recovery shows nothing here.
     */
    fun observeNetworkChange() {
        AppLogger.d("@@LiveSessionActivity", "observeNetworkChange: ")
        mLiveSessionViewModel.getNetworkMonitor()?.networkLiveData?.observe(
            this,
            { onTutorSpeakingChanged(this, it) })

    }

    /**
     * Shows the tutor banner with the given text in the name field; onErrorMessage passes the
     * error message here for students.
     */
    fun setupTutorBanner(tutorName: String) {
        binding?.layoutTutorBanner?.root?.let { ViewUtils.show(it) }
        binding?.layoutTutorBanner?.tvTutorName?.text = tutorName
        binding?.layoutTutorBanner?.ivTutor?.let { Glide.with(this).load(dataManager.getImageUrl()).into(it) }
        binding?.layoutTutorBanner?.tvClose?.setOnClickListener { onCloseClicked(this, it) }
    }

    /**
     * Confirming sends the hand-raise request; cancelling leaves everything as it is.
     */
    fun showRaiseHandDialog() {
        val dialog: NewCommonMessageDialog =
            if (isPortraitMode()) {
                NewCommonPortraitMessageDialog.newInstance(
                        getString(R.string.cancel),
                        getString(R.string.ok),
                        "Confirm Raise Hand ?",
                        "Initiating a raise hand request would bring you to the live mode to interact with the host. Previous seeked position would be lost.\nAre you sure to continue"
                )
            } else {
                NewCommonMessageDialog.newInstance(
                        getString(R.string.cancel),
                        getString(R.string.ok),
                        "Confirm Raise Hand ?",
                        "Initiating a raise hand request would bring you to the live mode to interact with the host. Previous seeked position would be lost.\nAre you sure to continue"
                )
            }
        dialog.setListener(object : ConfirmDialogListener {
            override fun onNegativeClick() {}
            override fun onPositiveClick() {
                dialog.dismiss()
                requestHandRaise()
            }
        })
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    fun getConfirmDialog(): ConfirmDialog? {
        return confirmDialog
    }

    /**
     * When it finishes, hideStreamViews(false) runs, hiding the stream status icon and text.
     */
    fun startCountDownTimer() {
        countDownTimer3 = object : CountDownTimer(3000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Do nothing on tick
            }

            override fun onFinish() {
                updateHandRaiseState(this@LiveSessionActivity, false)
            }
        }.start()
    }

    /**
     * With the side panel open, portrait hides it through the view model and landscape removes it
     * and restores the fit layout. Otherwise the exit dialog opens when isFullScreen2 is set or
     * playback is paused, and in any other case the default back handling finishes the screen.
     */
    override fun onBackPressed() {
        AppLogger.d("@@LiveSessionActivity", "onBackPressed: ")
        if (binding?.fragmentContainer?.visibility == View.VISIBLE) {
            if (isPortraitMode()) {
                mLiveSessionViewModel.setSideMenuVisibility(false)
            } else {
                disposeSideMenu()
                setFitScreenView()
            }
        } else if (isFullScreen2 || !isPlaying)
            showExitDialog()
        else super.onBackPressed()
    }

    // Dispatches clicks from the session controls by view id
    override fun onClick(v: View?) {
        AppLogger.d("@@LiveSessionActivity", "onClick: ")

        when (v?.id) {
            R.id.ivBackButton -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: BACK")
                onBackPressed()
            }

            // This id comes from another module's R class.
            co.valmera.cryst.R.id.localGLSurfaceView -> AppLogger.d("@@LiveSessionActivity", "onClick: VIDEO (surface view)")

            R.id.ivSpeaker -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: VOLUME")
                setVolumeControl()
            }

            R.id.tvWifiQuality -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: WIFI_QUALITY")
            }

            R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: FIT-FULL SCREEN")
                if (isPortraitMode()) {
                    mLiveSessionViewModel.setSidePanelVisible(false)
                    val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    if (currentFragment != null) {
                        supportFragmentManager.beginTransaction().remove(currentFragment).commit()
                        binding?.fragmentContainer?.hide()
                    }
                } else {
                    disposeSideMenu()
                }
                updateLayoutVisibility()
            }

            R.id.ivVideoQuality -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: QUALITY OPTIONS")
                // Measuring with unspecified specs gives the popup's natural height, so it can
                // open above the button. For example, a 48 px button and a 300 px popup give a
                // vertical offset of -348.
                bitratePopupMenu.popupWindow.contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, 0),
                    View.MeasureSpec.makeMeasureSpec(0, 0)
                )
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "onClick: ${
                        bitratePopupMenu.popupWindow.contentView.measuredHeight
                    }"
                )
                bitratePopupMenu.popupWindow.showAsDropDown(v, 0, -(v?.height ?: 0) - bitratePopupMenu.popupWindow.contentView.measuredHeight, Gravity.TOP)
            }

            R.id.ivVideoStatus -> {
                // Only tutors can toggle the camera, and only while canToggleMedia() allows it.
                // As the mic: the camera turns to the opposite of its real (track) state.
                if(isTutor) {
                    if (mLiveSessionViewModel.canToggleMedia()) {
                        AppLogger.d("@@LiveSessionActivity", "onClick: VIDEO STATUS")
                        v?.isClickable = false
                        if(mLiveSessionViewModel.isHmsSession()){
                            mLiveSessionViewModel.updateCamState(HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.isMute == true)
                        } else {
                            mLiveSessionViewModel.updateCam(!mLiveSessionViewModel.getLocalPeerMedia().cam)
                        }
                        // The screen says the video is paused exactly while the camera is off.
                        if (mLiveSessionViewModel.getLocalPeerMedia().cam) binding?.tvPausedMessage?.hide() else showPausedMessage()
                        v?.isClickable = true
                    }
                }
            }

            R.id.ivMuteStatus -> {
                if (mLiveSessionViewModel.canToggleMedia()) {
                    AppLogger.d("@@LiveSessionActivity", "onClick: MUTE STATUS")
                    v?.isClickable = false
                    // Tutors and students turn their mic to the opposite of its real (track) state;
                    // a student's change is posted to the tutor and made once it is sent.
                    if(isTutor) {
                        if(mLiveSessionViewModel.isHmsSession()){
                            mLiveSessionViewModel.updateMicState(HmsSdkHolder.getHmsSdk()?.localPeer?.audioTrack?.isMute == true)
                        } else {
                            mLiveSessionViewModel.updateMic(!mLiveSessionViewModel.getLocalPeerMedia().mic)
                        }
                    } else {
                        postStudentAudioStatus(HmsSdkHolder.getHmsSdk()?.localPeer?.audioTrack?.isMute == false)
                    }
                    v?.isClickable = true
                }
            }

            R.id.ivHandRaise -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: HR: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
                handleRaiseHand(true)
            }

            R.id.ivEndCall -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: END CALL")
                // An open side panel is closed before the exit dialog appears.
                if(mLiveSessionViewModel.getSidePanelVisible().value == true){
                    mLiveSessionViewModel.setSidePanelVisible(false)
                }
                isCallEnded = true
                showExitDialog()
            }

            R.id.ivNewEndCall -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: END CALL")
                isCallEnded = true
                showExitDialog()
            }

            R.id.ivRotateCamera -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: ROTATE CAM")
                v?.isClickable = false
                updateCameraOption(true)
                v?.isClickable = true
            }

            R.id.ivPeople,
            R.id.tvPeople,
            R.id.tvTotalParticipantCount -> {
                if(isTutor) {
                    // The room panel opens only for tutors in HMS sessions. Other taps on
                    // these views do nothing.
                    if (mLiveSessionViewModel.isHmsSession()) {
                        AppLogger.d("@@LiveSessionActivity", "onClick: ROOM")
                        showSideMenuFragment(getLiveSessionRoomFragment())
                        binding?.ivPeopleBadge?.hide()
                    }
                }
            }

            R.id.tvPolls -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL")
                binding?.tvPollBadge?.hide()
                showSideMenuFragment(pollsFragment)
            }

            R.id.ivPollNotifier, R.id.tvPollNotifier, R.id.ivPollSignifier, R.id.tvPollSignifier -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL notifier/signifier")
                updateViewVisibility(true)
                updateLayoutVisibility()
                binding?.tvPollBadge?.hide()
                showSideMenuFragment(pollsFragment)
            }
            R.id.tvSettings -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: SETTINGS")
                Analytics.logEvent("live_class_settings_click", HashMap(), this)
                // The settings panel receives the current chat, hand-raise, recording, video and
                // quality flags, plus the camera facing index, so it opens showing the live state.
                showSideMenuFragment(
                    SettingsFragment.newInstance(
                        mLiveSessionViewModel.getSettingsState().isChatAllowed(),
                        mLiveSessionViewModel.getSettingsState().isHandRaiseAllowed(),
                        mLiveSessionViewModel.isRecordingOn(),
                        false,
                        !mLiveSessionViewModel.isAudioOnlyMode(),
                        dataManager.isVideoQualityAuto(),
                        cameraFacingIndex,
                        mLiveSessionViewModel.isHmsSession()
                    )
                )
            }

            R.id.tvLiveSessionChatHeader -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: CHAT-PORTRAIT")
                binding?.layoutPortraitTabs?.tvLiveSessionChatHeader?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.layoutPortraitTabs?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                binding?.layoutPortraitTabs?.tvLiveSessionCourse?.setBackgroundResource(0)

                // The portrait chat tab replaces the side content directly and does not toggle.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, getChatFragment())
                    .commit()
            }

            R.id.tvLiveSessionChat, R.id.tvNewMessageCount -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: CHAT")
                enableChat()
            }
            R.id.ivChatNotifier, R.id.tvMessageCountNotifier, R.id.ivChatSignifier, R.id.tvMessageCount -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: CHAT")
                updateLayoutVisibility()
                enableChat()
            }

            R.id.tvLiveSessionChatPolls -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding?.layoutPortraitTabs?.tvLiveSessionChatHeader?.setBackgroundResource(0)
                binding?.layoutPortraitTabs?.tvLiveSessionCourse?.setBackgroundResource(0)
                binding?.layoutPortraitTabs?.tvLiveSessionChatPolls?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                resetTabBackgrounds()
                binding?.tvPollBadge?.hide()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, pollsFragment)
                    .commit()
            }

            R.id.tvLiveSessionCourse -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding?.layoutPortraitTabs?.tvLiveSessionChatHeader?.setBackgroundResource(0)
                binding?.layoutPortraitTabs?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                binding?.layoutPortraitTabs?.tvLiveSessionCourse?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                resetTabBackgrounds()
                binding?.tvPollBadge?.hide()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, getTrialCourseFragment())
                    .commit()
            }

            // Closing the portrait panel makes chat the active tab for the next opening.
            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setSidePanelVisible(false)
                mLiveSessionViewModel.setActiveFragmentTag("ChatFragment")
            }

            R.id.tvBuyCourse ->{
                AppLogger.d("@@LiveSessionActivity", "onClick: Buy Course")
                showSideMenuFragment(getTrialCourseFragment())
            }

            R.id.ivDots -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: OPTIONS POPUP")
                disposeSideMenu()
                setFitScreenView()
                // The !! throws if binding or its player controls are null when the options
                // button is tapped.
                val view = binding?.layoutPlayerControls?.ivDots!!
                val callback = object : StatsPopupWindow.PopupItemListener {
                    override fun onItemClick(id: Int) {
                        if (id == R.id.tvStateNerds) {
                            hideOptionsMenu(this@LiveSessionActivity)
                            StatsForNerdsFragment.newInstance()
                                .show(supportFragmentManager, getString(R.string.stats_for_nerds))
                        }
                    }

                    override fun onDismiss() {

                    }
                }

                statsPopupWindow =
                    StatsPopupWindow(R.layout.popup_layout_stats_for_nerds, view, callback)
                statsPopupWindow?.show(100f, 50f)
            }

            R.id.ivPlayPause -> {
                // The flag is flipped after the branch runs; it starts true (playing), so the first
                // tap pauses, and the next tap resumes playback and shows the pause icon.
                if (!isPlaying) {
                    binding?.layoutPlayerControls?.ivPlayPause?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_new))
                    simpleExoplayer.play()
                    updateLiveStatusOnUi(null, false)
                } else {
                    binding?.layoutPlayerControls?.ivPlayPause?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_play))
                    simpleExoplayer.pause()
                    updateLiveStatusOnUi(null, true)
                }
                isPlaying = !isPlaying
            }

            // Seeks 10 s back (the builder's increment) and marks that the viewer has left the
            // live edge.
            R.id.ivBack -> {
                simpleExoplayer.seekBack()
                hasSeekedBack = true
                updatePlayerProgress()
                updateLiveStatusOnUi(null, false)
            }
            R.id.ivForward -> {
                simpleExoplayer.seekForward()
                updatePlayerProgress()
                updateLiveStatusOnUi(null, false)
            }

            // Going live is allowed only when isHostAudioAllowed reports true.
            R.id.tvGoLiveTag -> {
                if(isHostAudioAllowed){
                    goToLive()
                }
            }
        }
    }

    /**
     * The window flags come before super.onCreate and setContentView. FLAG_SECURE keeps the screen
     * out of screenshots and screen recordings. setupDependencies must come first so DataManager
     * and the role exist. The view model is created before getIntentData because that method
     * stores extras in it. initiateSession runs last, once views, observers and listeners exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppLogger.d("@@LiveSessionActivity", "onCreate: ")
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setupDependencies()
        // A placeholder menu with no selector and no qualities keeps the lateinit set before any
        // video size is known.
        bitratePopupMenu = BitratePopupMenu().apply { show(this@LiveSessionActivity, null, emptyList<Any>()) }
        binding = LiveSessionBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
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

    /**
     * Cleanup runs only when the session never became active or started and the room was not left.
     * A finishing activity first releases the player and leaves the room directly, because
     * performCleanUp's delayed block is skipped once the activity is finishing.
     */
    override fun onDestroy() {
        HmsInteractionController.removeListener()
        if (!this.isActive && !this.isSessionStarted && !mLiveSessionViewModel.hasLeftRoom()) {
            if (isFinishing) {
                if (this::simpleExoplayer.isInitialized) simpleExoplayer.release()
                HmsSdkHolder.getSdk()?.leave()
            }
            performCleanUp(0L)
        }
        mLiveSessionViewModel.setDestroyed(true)
        super.onDestroy()
    }

    // HmsSDK
    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        // Every SDK error is logged as a reconnect error and opens the rejoin dialog with the
        // SDK's message.
        AppLogger.e("@@LiveSessionActivity", "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}")
        lifecycleScope.launch(Dispatchers.Main) {
            fallbackDialog(error, this@LiveSessionActivity)
        }
    }

    /**
     * Called by the SDK once the join succeeds. A tutor starts HLS streaming with the meeting URL
     * and recording flags from the join response, then either restores media or records the
     * publish, and moves back any hand-raised peers. A student reads the tutor's metadata from the
     * room's peers and, in WebRTC sessions, resets the hand raise. Both roles hide the loaders at
     * the end.
     */
    override fun onJoin(room: HMSRoom) {
        AppLogger.d("@@LiveSessionActivity", "onJoin: ")
        // Cleared before onPublishStarted checks shouldRejoinSession, so that check returns true
        // unless the call was ended.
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
                    AppLogger.e("@@LiveSessionActivity", "onJoin: startHLSStreaming; error: ${error.message} ")
                    logLiveError(error, LiveErrorType.HMS_ERR_START_HLS_STREAM)
                }

                override fun onSuccess() {
                    AppLogger.d("@@LiveSessionActivity", "onJoin: startHLSStreaming onSuccess: ")
                    showToast(getString(R.string.your_live_session_is_starting_soon))
                    AppLogger.d("@@LiveSessionActivity", "onSuccess: roomId: ${HmsSdkHolder.getHmsSdk()?.getRoom()?.roomId}")
                }
            })
            // Inside this tutor branch the condition reduces to isNoInternetShown ||
            // isReconnecting.
            if (isTutor && isNoInternetShown || !isTutor && isMicOn || isReconnecting)
                restoreMediaAfterReconnect()
            else onPublishStarted(room.roomId)
            isNoInternetShown = false
            isReconnecting = false
            resetHandRaiseOnReconnection()
        } else {
            this.isMicOn = false
            isReconnecting = false
            // The first peer whose role is not "student" is taken as the tutor. The second lookup,
            // for a role other than "studentwebrtc", can match the same peer, so the metadata may
            // be applied twice.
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
                    AppLogger.d("@@LiveSessionActivity", "onJoin: student disconnect case on webrtc; pid: ${HmsSdkHolder.getHmsSdk()?.getLocalPeer()?.peerID}")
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

    /**
     * Chat from other peers is filtered by the chat mode. With public chat everything is kept;
     * with pc on, only the tutor's messages are kept; otherwise everything is kept. Kept messages
     * go to the view model and SessionManager. Tutor status types become event-bus events for
     * students, and SESSION_METADATA_UPDATED resyncs the media state.
     */
    override fun onMessageReceived(message: HMSMessage) {
        AppLogger.d("@@LiveSessionActivity", "onMessageReceived: type: ${message.type}; message:${message.message}")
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
                AppLogger.d("@@LiveSessionActivity",
                    "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}"
                )

                // A rejection names the student by user id. Only that student's state is reset and
                // the reset is echoed back, while any other student with an active raise only gets
                // their controls shown again. A missing userId makes the !! throw.
                val messageData: HandRaiseMessage =
                    Gson().fromJson(message.message, HandRaiseMessage::class.java)

                if (!this.isTutor) {
                    AppLogger.d("@@LiveSessionActivity",
                        "Constants.HR_REQ_REJ: ${messageData.userId},   ${dataManager.getUserId()}"
                    )
                    if (mLiveSessionViewModel.isHandRaiseActive()) {
                        postHandRaiseUpdate(true)
                    }

                    if (messageData.userId!!.toInt() == dataManager.getUserId()) {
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
            "SESSION_METADATA_UPDATED" -> refreshSessionMetadata()
        }
    }

    /**
     * Roles "student", "studenthandraise" and "studentwebrtc" count as students (1), and any other
     * role as the tutor (0). A tutor tracks only students joining and leaving, while a student
     * tracks every peer. Metadata changes drive hand-raise handling on the tutor side and the
     * hand-raise switch and poll results on the student side. Role changes tell a student whether
     * the tutor accepted or ended their hand raise.
     */
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: type : " + type.name + "; name: " + peer.name + "; role: " + peer.hmsRole.name)
        val customerUserId = peer.customerUserID
        val studentRole = "student"
        var studentType = 0
        when (type) {
            HMSPeerUpdate.PEER_JOINED -> {
                if (ViewUtils.isNotNull(customerUserId)) {
                    if (peer.hmsRole.name == studentRole || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc"
                    ) {
                        studentType = 1
                    }
                    refreshOnUiThread()
                    // A student sees the connected toast when the tutor joins a live session.
                    if (studentType == 0 && !isTutor) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            if (mLiveSessionViewModel.isSessionLive()) {
                                showConnectedToastMessage(
                                    getString(R.string.connected)
                                )
                                resetSessionState(this@LiveSessionActivity)
                            }
                        }
                    }
                    if ((isTutor && studentType == 1) || (!isTutor)) {
                        onPeerJoined(studentType, peer)
                    }
                    if (studentType == 0 && !isTutor) {
                        if (ViewUtils.isNotEmpty(peer.metadata)) {
                            AppLogger.d(
                                "@@LiveSessionActivity",
                                "onPeerUpdate: PEER_JOINED: tutor; meta: " + peer.metadata
                            )
                            if (!mLiveSessionViewModel.isScreenShareOn()) {
                                checkTutorMetaData(peer.metadata)
                                updateStudentRaiseHandStatus(peer.metadata)
                            }
                        }
                    }
                }
            }
            HMSPeerUpdate.PEER_LEFT -> {
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: " + peer.name + "; cid: " + peer.customerUserID + "; pid: " + peer.peerID)
                if (ViewUtils.isNotNull(customerUserId)) {
                    var userTypeEvent = 0
                    if (peer.hmsRole.name == studentRole || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") {
                        userTypeEvent = 1
                    }
                    var pid = peer.peerID
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: : PEER_LEFT: userTypeEvent: $userTypeEvent")
                    if ((isTutor && userTypeEvent == 1) || !isTutor) {
                        var peerToBeRemoved: RoomParticipants?
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; " + peer.customerUserID + "; " + peer.peerID +";")
                        // The participant is matched by HMS peer id. A tutor ignores peers with no
                        // matching entry, while a student always forwards the departure.
                        peerToBeRemoved = SessionManager.getInstance().getParticipants().filter { it.hmsPeer?.peerID == peer.peerID  }.firstOrNull()
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: ${peerToBeRemoved?.name}")
                        if ((isTutor && peerToBeRemoved != null) || !isTutor) {
                            peerToBeRemoved?.let {peerToBeRemoved ->
                                peerToBeRemoved.studentMetaData?.let {
                                    it.handraiseStatus?.let {
                                        if (it == HandRaiseState.HR_ACC.name) {
                                            getLiveSessionRoomFragment().setHandRaiseActive(false)
                                        }
                                    }
                                }
                            }
                            SessionManager.getInstance().leftSession(
                                Events(peer.customerUserID.toString(), pid, "", 0, false, userTypeEvent, peer.name, "")
                            )
                        }
                    }

                    // When the tutor leaves, students get a persistent tutor-disconnected
                    // snackbar.
                    if (userTypeEvent == 0 && !isTutor) { // tutor left
                        lifecycleScope.launch(Dispatchers.Main) {
                            showSnackbar(getString(R.string.network_issue_tutor_end_error), Snackbar.LENGTH_INDEFINITE, NetworkStatus.TUTOR_NETWORK_DISCONNECTED.ordinal)
                        }
                    }
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                    if (!isTutor) { // case who is the student
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole.name}")
                        if (peer.hmsRole.name == "tutor") { // check who left
                            AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                            val role = HmsSdkHolder.getHmsSdk()?.localPeer?.hmsRole?.name
                            // If the tutor drops while this student is in the hand-raise role, the
                            // student's request is withdrawn and local hand-raise state is reset.
                            if (role == "studenthandraise") { // check if tutor left while handraise session
                                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                                mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_REQ_ACC_WITHDRAW)
                                mLiveSessionViewModel.setInHandRaiseSession(false)
                                mLiveSessionViewModel.setHandRaiseStatus(HandRaiseState.HR_NONE)
                            }
                        }
                    } else {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                        if (peer.hmsRole.name == "studenthandraise") {
                            AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")
                        }
                    }
                }
            }
            HMSPeerUpdate.METADATA_CHANGED -> {
                val metaData = peer.metadata
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED; metaData: $metaData")
                if (isTutor) {
                    val data: HmsStudentMetaData? = GsonBuilder().create().fromJson(metaData, HmsStudentMetaData::class.java)
                    if (data != null) {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED: participantsSize: ${SessionManager.getInstance().getParticipants().size}")
                        for (participant in  SessionManager.getInstance().getParticipants()) {
                            if (participant.hmsUniqueID == peer.customerUserID) {
                                if (SessionManager.getInstance().getParticipants().size > 0) {
                                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participant.name}; ${data?.handraiseStatus}")
                                    participant.studentMetaData = data

                                    // A student who withdraws after acceptance is moved back to
                                    // the student role, and their stored status is cleared once
                                    // the change succeeds. A null role makes the !! throw.
                                    if (data?.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name) {
                                        val role = mLiveSessionViewModel.getStudentRole()
                                        HmsSdkHolder.getHmsSdk()?.changeRoleOfPeer(peer, role!!, true, object : HMSActionResultListener {
                                                override fun onError(error: HMSException) {
                                                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: participantRoleChangedForWebRTC; error changeRole: ${error}")
                                                }
                                                override fun onSuccess() {
                                                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: participantRoleChangedForWebRTC; role change success")
                                                    participant.studentMetaData?.handraiseStatus = "" // clearing handraise status for this student
                                                }
                                            })

                                    } else if (data?.handraiseStatus == HandRaiseState.HR_REQ.name) {
                                        if (isTutor) {
                                            val message = String.format(getString(R.string.has_sent_hand_raise),peer.name)
                                            showGenericCustomToast(message, R.drawable.ic_new_hand_raise_message)
                                            if (!getLiveSessionRoomFragment().isAdded()) {
                                                runDelayed({
                                                    binding?.ivHandRaise?.let { Glide.with(this@LiveSessionActivity).load(R.drawable.ic_new_hand_raise_yellow).into(it) }
                                                    binding?.ivHandRaise?.let { ViewUtils.show(it) }
                                                }, 0)
                                            }

                                            // The sound plays only when enabled and the app is in
                                            // the foreground; each player is released when its
                                            // clip completes.
                                            if (mLiveSessionViewModel.isHandRaiseSoundEnabled()) {
                                                if (mLiveSessionViewModel.isInForeground()) {
                                                    val mPlayer = MediaPlayer.create(this@LiveSessionActivity, R.raw.hand_raise_notication_sound)
                                                    mPlayer.setOnCompletionListener { it.release() }
                                                    mPlayer.start()
                                                }
                                            }
                                        }
                                    } else if (data?.handraiseStatus == HandRaiseState.HR_REQ_WITHDRAW.name) {
                                        runDelayed({
                                            binding?.ivHandRaise?.let {  ViewUtils.hide(it) }
                                        }, 0)
                                    }

                                    mLiveSessionViewModel.updateParticipant(participant)
                                }
                            }
                        }
                    }
                } else {
                    if (peer.hmsRole.name == "tutor") {
                        val data: HMSMetaData? = GsonBuilder().create().fromJson(metaData, HMSMetaData::class.java)

                        // The switch changes state only when it differs from the current value, so
                        // a repeated metadata update does not repeat the toast.
                        if (data?.isHandraiseEnable == "HANDRAISE_DISABLED") { // handle free to handraise disable from tutor side
                            if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                                mLiveSessionViewModel.setHandRaiseEnabled(false)
                                mLiveSessionViewModel.setShowHandRaise(false)
                                showGenericCustomToast(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                            }
                        } else if (data?.isHandraiseEnable == "HANDRAISE_ENABLED") {
                            if (!mLiveSessionViewModel.isHandRaiseEnabled()) {
                                mLiveSessionViewModel.setHandRaiseEnabled(true)
                                mLiveSessionViewModel.setShowHandRaise(true)
                                if (!mLiveSessionViewModel.hasUserRaisedHand(dataManager.getUserId().toString())) {
                                    if (mLiveSessionViewModel.isInForeground()) {
                                        mLiveSessionViewModel.isHandRaiseEnabled()
                                    }
                                }
                            }
                        }

                        if (data?.pollResults != null) { // check poll results from tutor side
                            updatePollResults(data?.pollResults!!)
                        }
                    }
                }
            }
            HMSPeerUpdate.ROLE_CHANGED -> {
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole.name}; pid: ${peer.peerID}")
                val data: HmsStudentMetaData? = GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
                if (!isTutor) {
                    // A local student returned to a plain student role has their hand raise closed
                    // out: a rejection gets a toast, and all other statuses reset quietly.
                    if ((peer.hmsRole.name == studentRole || peer.hmsRole.name == "studentwebrtc" ) && peer.isLocal) {
                        if (data?.handraiseStatus == HandRaiseState.HR_ACC.name ||
                                data?.handraiseStatus == HandRaiseState.HR_REQ.name ||
                                data?.handraiseStatus == HandRaiseState.HR_REQ_WITHDRAW.name ||
                                data?.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name) {

                            mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_NONE)
                        } else if (data?.handraiseStatus == HandRaiseState.HR_REQ_REJ.name) {

                            showGenericCustomToast(getString(R.string.tutor_reject_your_handraise), R.drawable.ic_new_hand_raise_message)
                            mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_NONE)
                        }
                        mLiveSessionViewModel.setHandRaiseStatus(HandRaiseState.HR_NONE)
                        mLiveSessionViewModel.setInHandRaiseSession(false)
                        if (mLiveSessionViewModel.isHandRaiseButtonShown()) {
                            updateHandRaiseButton()
                        } else {
                            mLiveSessionViewModel.setPendingHandRaise(null)
                            resetHandRaiseButton()
                        }
                    } else if (peer.isLocal && peer.hmsRole.name == "studenthandraise") {
                        mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_ACC)
                        showGenericCustomToast(getString(R.string.tutor_accepted_your_handraise), R.drawable.ic_new_hand_raise_message)
                        switchToWebRtcView()
                    } else {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Both connectivity flows are cancelled and restarted on each resume, so only one pair runs.
     * They collect on the default dispatcher, which is why they use postValue. Tutors restore
     * camera and mic where the local state wants them, and students rejoin when the session is
     * inactive.
     */
    override fun onResume() {
        AppLogger.d("@@LiveSessionActivity", "onResume: ")
        internetJob?.cancel()
        networkJob?.cancel()
        internetJob = ConnectivityObserver().internetAvailability()
            .onEach {
                mLiveSessionViewModel.setInternetCheckStarted(true)
                updateState(2, "observeInternetConnectivity")
                if (mLiveSessionViewModel.getConnectionState()?.skipInternetUpdates == false) {
                    if (!mLiveSessionViewModel.isSessionClosed()) {
                        mLiveSessionViewModel.setConnectivityChanged(true)
                        mLiveSessionViewModel.getConnectionState()?.internetAvailable?.postValue(it)
                        updateState(3, "observeInternetConnectivity")
                    }
                }
            }
            .launchIn(lifecycleScope + Dispatchers.Default)
        networkJob = ConnectivityObserver().networkAvailability(applicationContext)
            .onEach {
                updateState(4, "observeNetworkConnectivity")
                if (mLiveSessionViewModel.getConnectionState()?.skipNetworkUpdates == false) {
                    if (!mLiveSessionViewModel.isSessionClosed()) {
                        mLiveSessionViewModel.getConnectionState()?.networkAvailable?.postValue(it.available)
                        updateState(5, "observeNetworkConnectivity")
                    }
                }
            }.launchIn(lifecycleScope + Dispatchers.Default)
        // The first resume only runs the base handling.
        if (isCaptionsEnabled) {
            isCaptionsEnabled = false
            super.onResume()
            return
        }
        if (mLiveSessionViewModel.isRoomJoined()) {
            if (isTutor) {
                binding?.layoutPlayerControls?.root?.visibility = View.VISIBLE
                binding?.layoutPlayerControls?.root?.invalidate()
                if (isPaused) if (mLiveSessionViewModel.shouldHideControls()) hideVideoBottomTopViews()
                if (mLiveSessionViewModel.getLocalMediaState()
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

    /**
     * Checks each permission in order. One whose rationale should be shown finishes with the
     * required-permission message, and one not granted finishes with the settings message. When
     * all pass, initiateSession runs twice, once from onPermissionsGranted and once from
     * continueWithSession, and both calls take the non-first-load path. An empty result, as from a
     * cancelled request, changes nothing.
     */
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
            if (allPermissionsGranted && havePartialPermission) {
                onPermissionsGranted()
                continueWithSession()
            }
        }
    }

    /**
     * The removal marks isHandRaised through setHandRaiseClicked and prepares the "101" ended
     * message before the delayed close.
     */
    override fun onRemovedFromRoom(hmsRemovedFromRoom: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(hmsRemovedFromRoom)
        AppLogger.d(
            "onRemovedFromRoom",
            hmsRemovedFromRoom.reason + " " + hmsRemovedFromRoom.peerWhoRemoved + " " + hmsRemovedFromRoom.roomWasEnded
        )
        lifecycleScope.launch(Dispatchers.Main) {
            setHandRaiseClicked(true)
            val text = getString(R.string.label_ended_live_error,"101")
            // The session-ended call and the screen's close run 1000 ms after removal, in the
            // lifecycle scope, so they are cancelled if the activity is destroyed first.
            delay(1000)
            mLiveSessionViewModel.onSessionEnded(text)
            onSessionEnded()
        }
    }

    /**
     * Nothing changes while isFullScreen2 is set. A tutor's camera and mic stop unless the view
     * model keeps them. A student's player is released, and onStart rebuilds it.
     */
    override fun onStop() {
        if (!isFullScreen2) if (isTutor) {
            if (!mLiveSessionViewModel.shouldKeepMediaOnStop()) {
                HmsSdkHolder.setAudioState(false)
                HmsSdkHolder.setVideoState(false)
            }
        } else {
            isStopped = ::simpleExoplayer.isInitialized && !mLiveSessionViewModel.isStudentInWebRtc()
            stopPlayback()
        }
        super.onStop()
    }

    /**
     * A failed security check shows the blocking dialog instead of continuing. Tutors re-check
     * permissions, which restarts the network observers when granted, and students re-check
     * blocked packages.
     */
    override fun onStart() {
        AppLogger.d("@@LiveSessionActivity", "onStart")
        super.onStart()
        if (isSecurityCheckFailed()) {
            showSecurityError()
        } else {
            if (isTutor) {
                checkPermission()
            } else {
                checkSecurePackages()
            }
        }
        if (isStopped) {
            isStopped = false
            initExoPlayer()
        }
    }

    /**
     * Subscribes to the store keys as soon as the SDK provides the store; a new session ("0") also
     * initialises the store's contents.
     */
    override fun onSessionStoreAvailable(hmsSessionStore: HmsSessionStore) {
        AppLogger.d("@@LiveSessionActivity", "onSessionStoreAvailable Invoked!!")
        mLiveSessionViewModel.setSessionStore(hmsSessionStore)
        subscribeToSessionStore()
        if (sessionId == "0") mLiveSessionViewModel.setupNewSessionStore()
        super.onSessionStoreAvailable(hmsSessionStore)
    }

    override fun onReconnecting(error: HMSException) {
        AppLogger.d("@@LiveSessionActivity", "onReconnecting: ")
        super.onReconnecting(error)
        AppLogger.e("@@LiveSessionActivity", "onReconnecting: error: ${error.description}")
        logLiveError(error, LiveErrorType.HMS_ERR_EVENT_RECONN)
    }

    /**
     * Re-checks the internet at once and dismisses the snackbar. A tutor's camera and mic are
     * pushed back to their stored local state.
     */
    override fun onReconnected() {
        super.onReconnected()
        AppLogger.d("@@LiveSessionActivity", "onReconnected: ")
        scheduleStateCheck(0L)
        postToMainThread()
        refreshOnUiThread()
        if (snackbar?.isShown == true && lastErrorMessage == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
        }
        if (isTutor) {
            mLiveSessionViewModel.updateCamState(mLiveSessionViewModel.getLocalMediaState().cam)
            mLiveSessionViewModel.updateMicState(mLiveSessionViewModel.getLocalMediaState().mic)
        }

    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        AppLogger.d("@@LiveSessionActivity", "onRoleChangeRequest: ")
        // The tutor accepted this student's hand raise; the role change lands as ROLE_CHANGED.
        mLiveSessionViewModel.acceptRoleChange(request)
    }

    override fun onPermissionsRequested(permissions: List<String>) {
        super.onPermissionsRequested(permissions)
    }

    /**
     * Only HLS streaming updates matter, and only while no stream URL is known. The first variant
     * URL restarts the player. A student without a server stream URL fetches one and plays the
     * returned URL, falling back to the room URL when the result is empty. A student whose URL is
     * already known jumps to the live edge. Each such update adds another observer to the
     * stream-URL live data.
     */
    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        AppLogger.d(
            "@@LiveSessionActivity",
            "onRoomUpdate: roomName: " + hmsRoom.name + " type: " + type + "; isExistingSession: $sessionId"
        )
        if (type == HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED) {
            if (hlsUrl2.isNullOrEmpty()) {
                val url =
                    HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.variants?.firstOrNull()?.hlsStreamUrl
                AppLogger.d("@@LiveSessionActivity", "onRoomUpdate: url: $url")
                if (url != null) {
                    lifecycleScope.launch(Dispatchers.Main) { resetPlayback() }
                    if (!isTutor) {
                        if (!mLiveSessionViewModel.hasStreamUrl()) {
                            try {
                                lifecycleScope.launch(Dispatchers.Main) {
                                    mLiveSessionViewModel.getStreamUrlLiveData()
                                        .observe(this@LiveSessionActivity) { response: HmsStreamUrlResponse? ->
                                            val streamUrl = response?.data ?: url
                                            if (streamUrl.isNotEmpty()) startPlayback(streamUrl) else startPlayback(url)
                                        }
                                }
                                // liveSessionId is sent as text, so if it was never set it goes out
                                // as "-1".
                                mLiveSessionViewModel.fetchStreamUrl(
                                    liveSessionId.toString(),
                                    url
                                )
                            } catch (e: Exception) {
                                // Catches only failures raised while starting the fetch; the
                                // room's own URL is played instead.
                                startPlayback(url)
                                reportLiveError(e,LiveErrorType.API_ERR, "streamUrl api error")
                            }
                        } else {
                            mLiveSessionViewModel.setStreamStarted(true)
                            goToLive()
                        }
                        updatePlayerViews()
                    }
                }
            }
        }
    }

    /**
     * A tutor renders their own regular camera track and records mute changes on the matching
     * participant. For a student, remote video tracks are attached to the WebRTC renderer on the
     * next main-loop turn.
     */
    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {

        AppLogger.d(
            "@@LiveSessionActivity",
            "onTrackUpdate: source: ${track.source}; type: ${type.name}; id: ${track.trackId}; peer: ${peer.name}"
        )

        if (isTutor) {
            val participants =
                SessionManager.getInstance().getParticipants().find { peer.customerUserID == it.hmsUniqueID }


            when (type) {
                HMSTrackUpdate.TRACK_ADDED -> {
                    AppLogger.d("@@LiveSessionActivity", "onTrackUpdate: Track_Added for Tutor")

                    if (peer is HMSLocalPeer && track.source == "regular") {
                        runDelayed(
                            {
                                localVideoTrack = peer.videoTrack
                                binding?.localVideoRenderer?.let { localVideoTrack?.addSink(it) }
                            },
                            0L
                        )
                    }
                }

                HMSTrackUpdate.TRACK_MUTED -> {

                    participants?.isMuted=true
                    participants?.let {
                                mLiveSessionViewModel.updateParticipant(
                                    it
                                )
                            }

                }

                HMSTrackUpdate.TRACK_UNMUTED -> {

                    participants?.isMuted=false
                    participants?.let { mLiveSessionViewModel.updateParticipant(it) }

                }

                else -> {}
            }
        } else {

            val trackUpdateAction = trackUpdateAction(type, peer, this, track)
            runDelayed(trackUpdateAction, 0L)
        }
    }

    /**
     * Retry rejoins the room and registers another stats observer; cancel only logs.
     */
    fun createNetworkErrorDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { di, _ ->
                retryNetwork() ; startRtcSpeedTest()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->

               logEvent("@@LiveActivity","networkErrorDialog")
            }
            .setCancelable(false)
            .create()
    }

    /**
     * A count of 0 is ignored. Trial classes show the raw count, and other classes subtract one
     * once it exceeds 1: 5 shows "4" normally and "5" for a trial, and 1 shows "1" either way.
     */
    fun observeParticipantCount() {
        AppLogger.d("@@LiveSessionActivity", "observeParticipantCount: ")

        mLiveSessionViewModel.getParticipantCount().observe(this) {
            if (it > 0) {
                if (isTrialClass == true && it > 1) {
                    presentInSession("$it")
                } else if (isTrialClass != true && it > 1) {
                    presentInSession("${it - 1}")
                } else {
                    presentInSession("$it")
                }
            }

        }
    }

    /**
     * Students only. The text watermark shows the user's name and primary contact, falling back to
     * the secondary one. For the image, the organisation's watermark URL (or its app icon) is
     * loaded and then DataManager's watermark URL, and the last Glide load into the view wins.
     * Alpha 130 of 255 makes the image about half transparent.
     */
    fun startFloatingAnimation() {

        if (!isTutor)
        CoroutineScope(Dispatchers.Main).launch {

            if (ViewUtils.isTrue(mLiveSessionViewModel.isWatermarkTextEnabled())) {
                binding?.tvWatermarkName?.text = getUserName()
                binding?.tvWatermarkContact?.text = dataManager.getPrimaryContact() ?: dataManager.getSecondaryContact()
                binding?.llWatermarkText?.visibility = View.VISIBLE
                binding?.llFloatingView?.visibility = View.VISIBLE
            }

            var waterMarkUrl: String?

            if (ViewUtils.isTrue(mLiveSessionViewModel.getOrganizationDetails()?.isWatermarkImg)) {
                mLiveSessionViewModel.getOrganizationDetails().also {
                    waterMarkUrl =
                        if (it != null && !it.waterMarkUrl.isBlank()) it.waterMarkUrl else it?.appIconUrl

                }

                if (ViewUtils.isNotEmpty(waterMarkUrl)) {
                    binding?.ivWatermark?.let {
                        Glide.with(this@LiveSessionActivity)
                            .load(waterMarkUrl)
                            .into(it)
                    }
                } else {
                    binding?.ivWatermark?.let {
                        Glide.with(this@LiveSessionActivity)
                            .load(
                                R.mipmap.ic_launcher
                            ).into(it)
                    }
                }

                binding?.ivWatermark?.imageAlpha = 130
                binding?.ivWatermark?.visibility = View.VISIBLE
                binding?.ivWatermark?.let {
                    Glide.with(this@LiveSessionActivity)
                        .load(dataManager.getWatermarkImageUrl())
                        .into(it)
                }
            }

            FloatingAnimator.start(
                this@LiveSessionActivity,
                binding?.flFloatingContainer,
                binding?.llFloatingView,
                this@LiveSessionActivity.lifecycleScope
            )
        }
    }

    /**
     * Saves the URL first, because updateLiveTimer rebuilds the player from defaultStreamUrl.
     * setupMediaSession comes after it, since the stats collector attaches to the new player.
     */
    fun startPlayback(exoPlayerURL: String) {
        AppLogger.d("@@LiveSessionActivity", "startPlayback: exoPlayerURL: $exoPlayerURL")
        defaultStreamUrl = exoPlayerURL
        lifecycleScope.launch(Dispatchers.Main) {
            setPollQuestion(exoPlayerURL)
            mLiveSessionViewModel.setPlayerActive(true)
            showAlertDialog(this@LiveSessionActivity)
            updateLiveTimer(this@LiveSessionActivity)
            binding?.llLoader?.visibility = View.GONE
            binding?.tvLoaderMessage?.visibility = View.GONE
            setupMediaSession()
            resetSessionState(this@LiveSessionActivity)
            SessionManager.getInstance().getEventBus().send(PlaybackStartedEvent())
        }

    }

    /**
     * Tutors get echo cancellation as configured and the back camera only when cameraFacingIndex
     * equals CameraSelector.LENS_FACING_BACK. The default index 0 is LENS_FACING_FRONT, so the
     * front camera is used. Students get audio settings only, with hardware echo cancellation off.
     */
    fun buildTrackSettings(): HMSTrackSettings {
        return if (isTutor) HMSTrackSettings.Builder()
            .audio(
                HMSAudioTrackSettings.Builder()
                    .setUseHardwareAcousticEchoCanceler(isTutor && mLiveSessionViewModel.isEchoCancellationEnabled())
                    .build()
            )
            .video(HMSVideoTrackSettings.Builder().disableAutoResize(true).cameraFacing(
                if (cameraFacingIndex == CameraSelector.LENS_FACING_BACK) HMSVideoTrackSettings.CameraFacing.BACK else HMSVideoTrackSettings.CameraFacing.FRONT
            ).build())
            .build()
        else HMSTrackSettings.Builder()
            .audio(
                HMSAudioTrackSettings.Builder().setUseHardwareAcousticEchoCanceler(false).build()
            )
            .build()
    }

    /**
     * Tutors and RTC or pc sessions use the SDK's RTC stats; HLS viewers use the player stats
     * collector.
     */
    fun observeStats() {
        AppLogger.d("@@LiveSessionActivity", "observeStats: ")
        if (isTutor || mLiveSessionViewModel.isRtcSession() || mLiveSessionViewModel.isPcSession())
            registerRtcStatsObserver()
        else
            setupPlayerStats()
    }

    fun startHideTimer() {
        countDownTimer2 = object : CountDownTimer(3000, 1000) {
            override fun onTick(p0: Long) {}
            override fun onFinish() {
                updateHandRaiseState(this@LiveSessionActivity, false)

            }
        }.start()
    }

    /**
     * Both overrides ignore their argument and return a new default factory.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        return DefaultMediaSourceFactory(this)
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        return DefaultMediaSourceFactory(this)
    }

    /**
     * A new session ("0") reads the entity id, type and title extras; a missing value becomes "0".
     * LIVE_SESSION_ID is ignored when empty or "null", and text that is not a number makes toInt
     * throw. PARAM_LIST, when present, overrides the session id, entity id and title, and an empty
     * entity list makes get(0) throw. Camera and mic default to on.
     */
    fun getIntentData() {
        AppLogger.d("@@LiveSessionActivity", "getIntentData: ")
        mLiveSessionViewModel.setPcSession(intent.getBooleanExtra("PARAM_PC_SESSION", false))
        mLiveSessionViewModel.setSessionMode(mLiveSessionViewModel.getSessionMode())

        sessionId = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        isAgora = intent.getIntExtra("PARAM_IS_AGORA", -1)
        mLiveSessionViewModel.setAgoraType(isAgora)
        HmsSdkHolder.setAgoraType(mLiveSessionViewModel.getAgoraType())

        if (sessionId.equals("0")) {
            entityId = intent.extras?.getInt("PARAM_ENTITY_ID") ?: 0
            mLiveSessionViewModel.setSessionType(intent.extras?.getInt("PARAM_TYPE") ?: 0)
            sessionTitle = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else if (sessionId == null) sessionId = "0"

        if (ViewUtils.isNotEmpty(intent.getStringExtra("LIVE_SESSION_ID")) && intent.getStringExtra(
                "LIVE_SESSION_ID"
            ) != "null"
        ) {
            liveSessionId = intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1
        }

        mLiveSessionViewModel.getMetaDataValues().cam = intent.getBooleanExtra("PARAM_VIDEO_TYPE", true)
        mLiveSessionViewModel.getMetaDataValues().mic = intent.getBooleanExtra("PARAM_MIC_TYPE", true)
        cameraFacingIndex = intent.extras?.getInt("PARAM_CAMERA_TYPE") ?: 0
        intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        setSessionToken(dataManager.getUserId().toString())
        userName = dataManager.getUserName() ?: ""

        screenType = intent.getStringExtra("PARAM_SCREEN_TYPE")

        val paramString = intent.getStringExtra("PARAM_LIST")
        if (paramString != null && paramString != "null" && paramString.isNotEmpty()) {
            classParams = Gson().fromJson(paramString, ParamList::class.java)
            classParams.sessionId?.let { liveSessionId = it }
            entityId = classParams.entityIds?.get(0)?.toInt() ?: -1
            sessionTitle = classParams.entityName.toString()

        }


    }

    /**
     * Exit only resyncs the media state and leaves the session running; retry ends the live
     * session and schedules cleanup.
     */
    fun createLeaveDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which ->
              onHmsEndExit(this@LiveSessionActivity, dialog, which)
            }
            .setPositiveButton(R.string.retry) { dialog, which ->
              onHmsEndRetry(this@LiveSessionActivity, dialog, which)
            }
            .setCancelable(false)
            .create()
    }

    // The tutor reports local stats, everyone else reports remote stats.
    fun registerRtcStatsObserver() {
        val sdk = HmsSdkHolder.getHmsSdk()
        sdk?.addRtcStatsObserver(object : HMSStatsObserver {
            override fun onLocalAudioStats(
                audioStats: HMSLocalAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onLocalAudioStats: $audioStats")
                if (isTutor)
                    this@LiveSessionActivity.mLiveSessionViewModel.updateLocalAudioStats(audioStats)
            }

            override fun onLocalVideoStats(
                videoStats: MutableList<HMSLocalVideoStats>,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onLocalVideoStats: $videoStats")
                // Only the first video stats entry is used.
                if (isTutor && videoStats.isNotEmpty())
                    this@LiveSessionActivity.mLiveSessionViewModel.updateLocalVideoStats(videoStats[0])
            }

            override fun onRTCStats(rtcStats: HMSRTCStatsReport) {
                AppLogger.d("@@LiveSessionActivity", "onRTCStats: $rtcStats")
                if (isTutor)
                    this@LiveSessionActivity.mLiveSessionViewModel.updateRtcStats(rtcStats)
            }

            override fun onRemoteAudioStats(
                audioStats: HMSRemoteAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onRemoteAudioStats: $audioStats")
                if (!isTutor)
                    this@LiveSessionActivity.mLiveSessionViewModel.updateRemoteAudioStats(audioStats)
            }

            override fun onRemoteVideoStats(
                videoStats: HMSRemoteVideoStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onRemoteVideoStats: $videoStats")
                if (!isTutor)
                    this@LiveSessionActivity.mLiveSessionViewModel.updateRemoteVideoStats(videoStats)
            }
        })
    }

    /**
     * Also sets isLandscape, which makes setPollData ignore new polls while the countdown runs.
     */
    fun startCountDownTimer(l3: Long) {
        countDownTimer = CountDownTick(l3, this)
        isLandscape = true
        countDownTimer?.start()
    }

    /**
     * Returns text only for an explicit false; null or true gives an empty string. The second flag
     * chooses "you" or "tutor" wording, and the mic state chooses between video-only and
     * mic-and-video. For example, false, true with the mic on gives the "you turned off video"
     * text.
     */
    fun getTurnedOffMessage(
        didFetchPrefsFromHls: Boolean?,
        getPrefs: Boolean
    ): String {
        return if (didFetchPrefsFromHls != null && !didFetchPrefsFromHls)
            if (getPrefs) {
                if (mLiveSessionViewModel.getMediaState().mic)
                    getString(R.string.you_has_turned_off_their_video)
                else
                    getString(R.string.you_have_turned_off_their_mic_and_video)
            } else {
                if (mLiveSessionViewModel.getMediaState().mic)
                    getString(R.string.tutor_has_turned_off_their_video)
                else
                    getString(R.string.tutor_have_turned_off_their_mic_and_video)
            }
        else
            ""
    }

    /**
     * Outside WebRTC, fixed-width becomes fit; any other mode, including the fill mode web
     * sessions start with, becomes fixed-width. WebRTC toggles the renderer scaling instead.
     */
    fun toggleResizeMode() {
        AppLogger.d("@@LiveSessionActivity", "onAspectRatioChangeCalled: ")
        if (!mLiveSessionViewModel.isWebRtcMode()) {
            val isFixedWidth = binding?.playerView?.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            if (isFixedWidth) {
                binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            else {
                binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
        }
        else {
            setWebRtcScalingType()
        }
    }

    /**
     * When the queue completes, isPaused is set and the delayed control hide is scheduled. One
     * back-stack entry is popped before showing so a fragment does not cover the showcase.
     */
    fun startQueue() {
        AppLogger.d("@@LiveSessionActivity", "startQueue: ")
        showcaseQueue?.completeListener = (object : OnCompleteListener {
            override fun onComplete() {
                setRecordingFlag(true)
                refreshVideoView(this@LiveSessionActivity)
            }
        })
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed()
        }
        showcaseQueue?.show()
    }

    /**
     * Logs the open, toggles the chat panel and tells SessionManager that chat was opened.
     */
    fun enableChat() {
        val args = HashMap<String, Any>()
        args["status"] = true
        Analytics.logEvent("live_class_chat", args, this)
        showSideMenuFragment(getChatFragment())
        SessionManager.getInstance().onChatOpened()
    }

    // Updates the playback position label once a second while the player exists.
    fun startSeekIncrementJob() {
        // The loop ends only when lifecycleScope is cancelled, since isInitialized stays true once
        // the player is assigned. Each replay-mode initExoPlayer starts another loop.
        lifecycleScope.launch(Dispatchers.Main) {
            while (::simpleExoplayer.isInitialized) {
                if (!isPollActive) {
                    updateSeekPosition()
                    binding?.layoutPlayerControls?.tvCurrentPosition?.let {
                        it.text = simpleExoplayer.currentPosition.toTimeString()
                    }
                }
                delay(1000)
            }
        }
    }

    fun getProgressTimerFragment(): NewProgressTimerFragment? {
        return progressTimerFragment
    }

    /**
     * Retry ends the session and cleans up; exit shows a connection-error toast and closes the
     * screen.
     */
    fun createRejoinDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which ->
                onHmsErrorExit(this@LiveSessionActivity, dialog, which)
            }
            .setPositiveButton(R.string.retry) { dialog, which ->
                onHmsErrorRetry(this@LiveSessionActivity, dialog, which)
            }
            .setCancelable(false)
            .create()
    }

    /**
     * Legacy join response. It stores the stream URL, token, meeting URL and flags. Hybrid
     * sessions turn off zero lag and hand raise, and a new session applies allowHandraise to the
     * hand-raise flags. Every branch joins with the response token, and the session metadata is
     * applied 2 s later.
     */
    fun onJoinSessionResponse(b: JoinHMSSessionResponseModel) {
        hlsUrl2 = b.data.hlsUrl
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl2")

        if (isHost) {
            runDelayed({
                showToast(getString(R.string.joining_the_live_session))
                updateJoinState()
            }, 0)
        }
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl2")
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: token received")
        mLiveSessionViewModel.setStreamKey(b.data.streamKey)
        mLiveSessionViewModel.setToken(b.data.token)
        mLiveSessionViewModel.setMeetingUrl(b.data.meetingUrl)
        mLiveSessionViewModel.setRejoinDelay(b.data.rejoinDelay.toInt())
        mLiveSessionViewModel.setSeekbar(b.data.seekbar)
        entityType = b.data.entityType
        if (b.data.screenMirroring)
            mLiveSessionViewModel.setScreenMirroringMode(1)
        mLiveSessionViewModel.setEchoCancellation(b.data.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(b.data.doubleStudentCount)
        applyStudentLimit()
        mLiveSessionViewModel.setHideStudentCount(b.data.hideStudentCount)
        setCaptionVisible(b.data.hideStudentCount)
        b.data.metadata?.session?.let {
            mLiveSessionViewModel.setNoChats(it.noChats)
        }
        mLiveSessionViewModel.setHybridSession(b.data.hybridSession)
        if (b.data.hybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(b.data.zeroLag)
            mLiveSessionViewModel.setAllowHandraise(b.data.allowHandraise)
            if (sessionId == "0") {
                mLiveSessionViewModel.setHandRaiseEnabled(b.data.allowHandraise)
                mLiveSessionViewModel.setHandRaiseVisible(b.data.allowHandraise)
            }
        }
        // In HLS modes a student joins the room too (hand raise, chat and the class's end reach it there);
        // initHmsSdk plays the stream URL of this response (hlsUrl2).
        when {
            (mLiveSessionViewModel.isHlsMode() || mLiveSessionViewModel.isStreamMode()) -> {
                when {
                    isHost -> {
                        initHmsSdk(b.data.token)
                    }

                    else -> {
                        initHmsSdk(b.data.token)
                    }
                }
                SessionManager.getInstance().updateMediaState(mLiveSessionViewModel.getMediaState().mic, mLiveSessionViewModel.getMediaState().cam)
            }

            else -> {
                initHmsSdk(b.data.token)
            }
        }
        mLiveSessionViewModel.setLoading(false)
        updateSessionState()
        resetRaisedHandIcon()
        runDelayed({
            applyMetaData(b.data.metadata)
        }, 2000)
    }

    /**
     * Runs on the UI thread; the count shown is the size of SessionManager's participant list.
     */
    fun setParticipantViews() {
        AppLogger.d("@@LiveSessionActivity", "setParticipantsViews: ")
        runOnUiThread {
            refreshParticipantViews()
        }
    }

    /**
     * Saves the position and window before releasing, so the next initExoPlayer resumes there. The
     * lateinit stays set after release, so later isInitialized checks still pass. The quality
     * lists are cleared in every case.
     */
    fun stopExoPlayer() {
        AppLogger.d("@@LiveSessionActivity", "stopExoplayer: ")
        if (::simpleExoplayer.isInitialized) {
            lastEventTime = simpleExoplayer.currentPosition
            currentWindowIndex = simpleExoplayer.currentWindowIndex
            simpleExoplayer.stop()
            simpleExoplayer.clearMediaItems()
            simpleExoplayer.clearVideoSurface()
            simpleExoplayer.release()
            refreshTrackParameters()
            reportPlaybackPosition()
        }
        mLiveSessionViewModel.getTrackList().clear()
        mLiveSessionViewModel.setQualityList(arrayListOf())
        binding?.layoutPlayerControls?.ivPlayerState?.hide()
    }

    fun getLiveSessionRoomFragment(): LiveSessionRoomFragment {
        return lazySessionHelper.value
    }

    /**
     * V3 join response. updateLiveTimer rebuilds the player at once from whatever defaultStreamUrl
     * holds. The SDK join is skipped when the view model defers it, unless a reconnect is in
     * progress, and the session metadata is applied 2 s later.
     */
    private fun handleJoinHmsResponse(response: JoinHmsSessionResponseV3) {
        hlsUrl2 = response.data.hms.hlsUrl
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl2")

        runDelayed({
            if (isTutor) {
                showLoadingMessage(getString(R.string.joining_the_live_session))
                updateJoinState()
            }
            binding?.videoLayout?.tvHmsSessionTitle?.text = response.data.title
        }, 0)

        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl2")
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: token: ${response.data.hms.token}")
        mLiveSessionViewModel.setStreamKey(response.data.hms.streamKey)
        mLiveSessionViewModel.setSeekbarEnabled(response.data.hms.seekbar)
        mLiveSessionViewModel.setHmsToken(response.data.hms.token)
        mLiveSessionViewModel.setMeetingUrl(response.data.hms.meetingUrl ?: "")
        mLiveSessionViewModel.setRejoinDelay(response.data.hms.rejoinDelay.toInt())
        mLiveSessionViewModel.setSessionTitle(response.data.title)
        entityType = response.data.entityType
        if (response.data.hms.screenMirroring) {
            mLiveSessionViewModel.setScreenMirroringMode(1)
        }
        mLiveSessionViewModel.setEchoCancellation(response.data.hms.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(response.data.hms.doubleStudentCount)
        updateLiveTimer(this@LiveSessionActivity)
        mLiveSessionViewModel.setHideStudentCount(response.data.hms.hideStudentCount)
        setCaptionVisible(response.data.hms.hideStudentCount)

        val isHybridSession = response.data.hms.hybridSession
        mLiveSessionViewModel.setHybridSession(isHybridSession)

        // Hybrid sessions run without zero lag and without hand raise
        if (isHybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(response.data.hms.zeroLag)
            val allowHandraise = response.data.hms.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(allowHandraise)
            if (sessionId == "0") {
                mLiveSessionViewModel.setHandRaiseEnabled(allowHandraise)
                mLiveSessionViewModel.setHandRaiseVisible(allowHandraise)
            }

        }

        if (mLiveSessionViewModel.isJoinDeferred()) {
            if (isReconnecting) {
                initHmsSdk(response.data.hms.token)
            }
        } else {
            initHmsSdk(response.data.hms.token)
        }
        mLiveSessionViewModel.setJoinInProgress(false)
        initHmsObservers()
        resetRaisedHandIcon()


        runDelayed({
            handleSessionMetaData(response.data.metadata)
        }, 2000)
    }

    /**
     * Unbinds only while bound, then sends the service a STOP action and stops it; the bound flag
     * is reset either way.
     */
    private fun stopScreenCapture() {
        AppLogger.d("@@LiveSessionActivity", "stopService: ")
        if (isServiceBound) {
            unbindService(mConnection)
        }

        val serviceIntent = Intent(this, ScreenCaptureService::class.java)
        serviceIntent.action = "STOP"
        stopService(serviceIntent)
        isServiceBound =
            false // Reset the flag since no activity is bound to the service anymore
    }

    /**
     * Iterates over a copy of the list, so entries can be removed during the loop. A removed entry
     * that had an accepted hand clears the accepted flag before the fresh entry is added.
     */
    fun onPeerJoined(
        peerRole: Int,
        peer: HMSPeer
    ) {
        val previousPeer =
            SessionManager.getInstance().participants.toList()
        previousPeer.forEach { peers ->
            AppLogger.d(
                "@@LiveSessionActivity",
                "onPeerUpdate: PEER_JOINED: connid: ${peers.connectionID}; cid: ${peer.customerUserID}; pid: ${peer.peerID}"
            )

            // A peer rejoining with the same user id replaces its earlier entry
            if (peers.hmsUniqueID == peer.customerUserID) {
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: removing duplicate student: peer: ${peers.name}; pid: ${peers.hmsPeer?.peerID}"
                )
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: connID: ${peers.connectionID}; huid: ${peers.hmsUniqueID}; uid: ${peers.uniqueID}"
                )

                SessionManager.getInstance().removeParticipant(
                    Events(
                        peers.connectionID.toString(),
                        peers.uniqueID.toString(),
                        "",
                        0,
                        false,
                        peerRole,
                        peers.name.toString(),
                        ""
                    )
                )
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "participantJoinedSession: metaData: ${peer.metadata}: previous meta:${peers.studentMetaData}"
                )
                if (peers.studentMetaData?.handraiseStatus == HandRaiseState.HR_ACC.name) {
                    mLiveSessionViewModel.setHandRaiseAccepted(false)
                }
            }


        }
        SessionManager.getInstance()
            .addParticipant(
                JoinSession(
                    peer.peerID,
                    peer.hmsRole.name == "tutor",
                    peer.customerUserID.toString(),
                    peer.name,
                    "",
                    "",
                    "",
                    peer.customerUserID.toString()
                ),
                peer
            )
    }

    /**
     * Answers only while the poll time is not over and a poll exists; late taps get the time-over
     * toast.
     */
    fun onPollOptionSelected(data: OptionData) {
        if (!mLiveSessionViewModel.isPollTimeOver()) {
            createdPoll?.let {
                submitPollAnswer(it, data)
            }
        } else {
            showToast(R.string.time_over_poll)
        }
    }

    /**
     * Replaces the stored results with the metadata's options, converting each percent to a float,
     * and passes them to setPollResult.
     */
    fun updatePollResults(hms: PollResultDataHMS) {
        if (pollResults.size > 0) {
            pollResults.clear()
        }
        var percentageValue: Float
        hms.options.forEach { option ->
            percentageValue = option.percent.toFloat()
            pollResults.add(PollResultData(option.index, percentageValue, option.selection))
        }
        setPollResult(pollResults)
    }

    /**
     * After a switch, cameraFacingIndex (a CameraSelector lens-facing constant, as the preview
     * chose it) follows the SDK's current facing, which the settings panel shows.
     */
    private fun checkCameraFacing() {
        if (HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name == HMSVideoTrackSettings.CameraFacing.FRONT.name) {
            cameraFacingIndex = CameraSelector.LENS_FACING_FRONT
        } else if (HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name == HMSVideoTrackSettings.CameraFacing.BACK.name) {
            cameraFacingIndex = CameraSelector.LENS_FACING_BACK
        }
    }

    /**
     * The shape defaults to a circle. Every step uses the shared template, closes on touch and
     * draws a 5-pixel border in the primary colour.
     */
    fun showFancyShowCase(
        view: View?, text: String?,
        dismissOnTargetTouch: OnViewInflateListener,
        listener: DismissListener?,
        focusShape: FocusShape = FocusShape.CIRCLE
    ) {
        if (view != null) {

            // With a view, the showcase targets it and gets the listener. Without one, there is no
            // target and no listener, and enableTouchOnFocusedView receives false.
            showcaseQueue?.add(
                FancyShowCaseView.Builder(this@LiveSessionActivity)
                    .customView(R.layout.fancyshowcase_template, dismissOnTargetTouch)
                    .focusOn(view)
                    .showOnce(text)
                    .dismissListener(listener)
                    .closeOnTouch(true)
                    .enableTouchOnFocusedView(true)
                    .focusShape(focusShape)
                    .disableFocusAnimation()
                    .focusBorderColor(resources.getColor(R.color.colorPrimary))
                    .focusBorderSize(5)
                    .fitSystemWindows(false)
                    .build()
            )
        } else {

            showcaseQueue?.add(
                FancyShowCaseView.Builder(this@LiveSessionActivity)
                    .customView(R.layout.fancyshowcase_template, dismissOnTargetTouch)
                    .showOnce(text)
                    .closeOnTouch(true)
                    .enableTouchOnFocusedView(false)
                    .focusShape(focusShape)
                    .disableFocusAnimation()
                    .focusBorderColor(resources.getColor(R.color.colorPrimary))
                    .focusBorderSize(5)
                    .fitSystemWindows(false)
                    .build()
            )
        }
    }

    /**
     * Resolves the resource into a TypedValue and decodes its data as a complex float value.
     */
    private fun getFloatResource(resources: Resources, id: Int): Float{
        val resValue = TypedValue()
        resources.getValue(id, resValue, true)

        return TypedValue.complexToFloat(resValue.data)
    }

    /**
     * Shows the initiating status first. The first call starts the join. Later calls resend a
     * pending poll answer and check whether the tutor is online after 3 s, unless reconnecting.
     * Tutors then rejoin when shouldRejoinSession allows, and paused students resume and rejoin
     * unless the session ended.
     */
    private fun initiateSession() {
        AppLogger.d("@@LiveSessionActivity", "initiateSession: ")
        showHmsStatus(getString(R.string.Initiating_the_live_session))
        if (isFirstLoad) {
            doAntMediaTask()
            isFirstLoad = false
        } else {
            if (!isReconnecting) {

                // After a short wait, resend a pending poll answer and check the tutor's connection
                CoroutineScope(Dispatchers.Main).launch {
                    delay(3000)
                    if (isPollAnswerPending && !isPollAnswerSubmitted) {
                        createdPoll?.let { poll ->
                            pendingPollOption?.let { option ->
                                submitPollAnswer(poll, option)
                            }
                        }
                    } else {
                        pendingPollOption = null
                    }
                    val tutorOnline = mLiveSessionViewModel.isTutorOnline()
                    if (!tutorOnline) {
                        val message =
                            getString(R.string.network_issue_tutor_end_error)
                        showError(message)
                    } else {
                        updateConnectionStatus()
                    }
                }
                showConnectedToastMessage(getString(R.string.connected))

                hideStudentLoaders()
                refreshOnUiThread()
            }
            runDelayed({
                if (isTutor) {
                    if (shouldRejoinSession()) {
                        AppLogger.d("@@LiveSessionActivity", "observeInternetConnection: rejoining hms session")
                        // Marking the session as existing before rejoining lets emitBatchEvent and
                        // other "1" checks treat it as a rejoin.
                        sessionId = "1"
                        rejoinHMSSession()
                    }
                } else {
                    if (shouldResumePlayback()) {
                        if (::simpleExoplayer.isInitialized) {
                            simpleExoplayer.setPlayWhenReady(true)
                            setPlaybackPaused(false)
                        }
                        if (!mLiveSessionViewModel.isSessionEnded()) {
                            rejoinHMSSession()
                        }
                    }
                }
                updateConnectionStatus()
            }, 0)
        }
    }

    /**
     * On a first publish, the local user is added as the first participant and watchers are
     * notified. A republish only hides the loaders. Afterwards, when shouldRejoinSession allows,
     * the SDK join is repeated through rejoinHMSSession, which does nothing until isSessionStarted
     * is set.
     */
    fun onPublishStarted(streamKey: String?) {
        AppLogger.d("@@LiveSessionActivity", "onPublishStarted: ")

        if (!mLiveSessionViewModel.isRepublishing()) {
            AppLogger.d("@@LiveSessionActivity", "onPublishStarted: creating participant")
            val participantStudent = RoomParticipants(
                getUserName(),
                SessionManager.getInstance().getParticipantHash(),
                android.R.drawable.sym_contact_card,
                false,
                false,
                HandRaiseStatus.REJECTED.ordinal,
                participantRole,
                dataManager.getUserUniqueId(),
                "",
                false,
                null,
                null
            )
            SessionManager.getInstance().participants.add(0, participantStudent)
            SessionManager.getInstance().participants.size
            SessionManager.getInstance().notifyParticipantsChanged()
            SessionManager.getInstance().getEventBus().send(ParticipantsUpdatedEvent())
            updateParticipantsView()
        } else {
            runOnUiThread {
                handleRepublish(streamKey)
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            if (shouldRejoinSession()) {
                restartHmsSession()
            } else {
                if (dataManager.getCurrentUserId().toString() == tutorUserId.toString()) {
                    if (!mLiveSessionViewModel.isTutorOnline()) {
                        delay(rejoinDelayMillis)
                    }
                }
            }
        }
    }

    /**
     * An empty result list is filled with zero entries, one per option. Options are then labelled
     * "A.", "B." and so on and matched to results by index. With no current poll it returns before
     * disabling submission and sending the results.
     */
    fun setPollResult(pollResult: ArrayList<PollResultData>) {
        var tempIndex = 65
        if (pollResult.size == 0) {
            createdPoll?.optionList?.forEachIndexed { index, _ ->
                pollResult.add(
                    PollResultData(
                        index = index.toString(),
                        percent = 0.0f,
                        selection = 0
                    )
                )
            }
        }
        createdPoll?.optionList?.forEach { optionData ->
            val optionName = "${tempIndex.toChar()}."
            optionData.name = optionName
            val findPoll: PollResultData? = pollResult.find { pollResultData -> pollResultData.index == optionData.index }
            findPoll?.let {
                optionData.percent = findPoll.percent
                optionData.selection = findPoll.selection
            }
            tempIndex++
        } ?: return
        pollsFragment.setSubmitEnabled(false)
        mLiveSessionViewModel.submitPoll(createdPoll, true)
        Log.i("@@LiveSessionActivity", "setPollResult: Poll Result Data ==> $createdPoll")
    }

    // Switches the student to HLS unless the session is already on zero-lag
    fun switchStudentToHls() {
        // startStreamSwitch disposes the WebRTC view before the rejoin message shows.
        AppLogger.d("@@LiveSessionActivity", "switchStudentToHls: zeroLag?: ${mLiveSessionViewModel.isZeroLag()}")
        if (!mLiveSessionViewModel.isZeroLag()) {
            mLiveSessionViewModel.setStreamActive(false)
            startStreamSwitch()
            hideMicStatus()

            runDelayed({
                if (mLiveSessionViewModel.shouldRejoin())
                    updateStreamState(this@LiveSessionActivity, true)

                //show the image view and hide the text view
                binding?.playerControls?.imageView?.let { it.show() }
                binding?.playerControls?.textView?.let { it.hide() }
                //show rejoin text view
                binding?.rejoinText?.let { it.show() }
                //change rejoin text view text to rejoining the live session
                binding?.rejoinText?.text = getString(R.string.rejoining_the_live_session)
            }, 0)
        }
    }

    /**
     * Exposes isPaused to callers outside the activity.
     */
    fun isPausedState() = isPaused

    /**
     * True while a hand-raise request is pending or accepted.
     */
    fun isHandRaiseActive() =
        (mLiveSessionViewModel.handRaiseState.value == HandRaiseState.HR_REQ ||
                mLiveSessionViewModel.handRaiseState.value == HandRaiseState.HR_ACC)

    /*Fetches the poll and its results from the tutor's metadata in case of re-join*/
    fun setPollResultOnReJoin() {
        AppLogger.d("@@LiveSessionActivity", "setPollResultOnReJoin: called")
        val sdk = HmsSdkHolder.getHmsSdk()
        val tutors = sdk?.peers?.filter { peer ->
            peer.hmsRole.name.equals(
                "tutor",
                true
            )
        }
        val tutor: HMSPeer? = tutors?.getOrNull(0)
        AppLogger.d(
            "@@LiveSessionActivity",
            "Peer Name: ${tutor?.name} || Peer Role: ${tutor?.hmsRole?.name} || metaData: ${tutor?.metadata}"
        )


        // The first peer whose role is "tutor" (any case) supplies the poll. It is shown as not
        // new, so onPollStarted does not restart the countdown, and results are applied only while
        // no countdown runs.
        tutor?.metadata?.takeIf { it.isNotEmpty() }?.let { metaString ->
            try {
                val metaData = Gson().fromJson(metaString, HMSMetaData::class.java)

                showPoll(metaData.poll, false)

                metaData.pollResults?.takeIf { !isLandscape }?.let {
                    updatePollResults(it)
                }
            } catch (e: Exception) {
                AppLogger.e("@@LiveSessionActivity", "setPollResultOnReJoin: ERROR: ${e.message}")
            }
        }
    }

    /*This is a function to switch a student's view to zero-lag */
    fun switchStudentViewToZeroLagLive() {
        AppLogger.d("@@LiveSessionActivity", "switchStudentViewToZeroLagLive: ")
        if (!isFullScreen2) {
            lifecycleScope.launch(Dispatchers.Main) {
                stopPollTimer(this@LiveSessionActivity)

                //show image view, hide text view
                binding?.playerControls?.imageView?.let { it.show() }
                binding?.playerControls?.textView?.let { it.hide() }
                //show rejoin text view
                binding?.rejoinText?.let { it.show() }
            }
        }
    }

    fun updateState(state: Int, fromMethod: String) {
    }

    fun onTimeUpdate(time: Long) {
    }

    override fun getSupportedTypes(): IntArray {
        return intArrayOf()
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
        //Do nothing
    }

    // Members the pieces call that no piece declares (lost from the first commit); each does what its name says
    // with the state the activity holds.
    fun getCurrentIndex(): Int = liveSessionId

    fun getDeepLinkParams(): ParamList = classParams

    fun getDataSourceFactory(): DataSource.Factory = dataSourceFactory.value

    fun getSessionEndFlag(): Boolean = endClassFlag

    fun getSessionDialog(): AlertDialog? = dialogTwo

    fun getReconnectDialog(): AlertDialog? = reconnectDialog

    fun exitAlertDialog(): AlertDialog? = alertDialog

    /**
     * getIntentData passes the user id text here; it is forwarded to EndSessionActivity as the
     * auth token.
     */
    fun setSessionToken(token: String) {
        authToken = token
    }

    /**
     * Runs the task on the main looper; unlike runDelayed it also runs while the activity is
     * finishing.
     */
    fun postDelayedTask(task: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(task, delayMillis)
    }

    fun showErrorToast(@StringRes resId: Int) = showError(resId)

    fun showCustomToast(message: String) = showGenericCustomToast(message)

    fun showLoadingMessage(message: String) = showStatusOverlay(message)

    fun showTimedMessage(message: String, duration: Int, networkStatus: Int) = showSnackbar(message, duration, networkStatus)

    fun logEvent(tag: String, message: String) = AppLogger.d(tag, message)

    fun logObserverError(error: Throwable) = AppLogger.e("@@LiveSessionActivity", "observeLiveEvents: ${error.message}")

    fun setBadgeText(text: String) {
        binding?.tvPollBadge?.let { (it as? TextView)?.text = text }
    }

    fun isSessionInProgress(): Boolean = mLiveSessionViewModel.isSessionLive()

    /**
     * Leaving the room schedules cleanup after 500 ms.
     */
    fun onRoomLeft() = performCleanUp(500L)

    fun reportAudioError(e: Exception?, showErrorMessage: Boolean) = logAudioError(e, showErrorMessage)

    /**
     * The activity argument is ignored; the rejoin dialog shows the SDK's error message.
     */
    fun fallbackDialog(error: HMSException, activity: LiveSessionActivity) {
        logLiveError(error, LiveErrorType.HMS_ERR_EVENT_RECONN)
        dialogTwo?.setMessage(error.message)
        dialogTwo?.show()
    }

    fun hideOptionsMenu(activity: LiveSessionActivity) {
        statsPopupWindow = null
    }

    /**
     * Routes a stored package list through the same handler as a freshly fetched one.
     */
    fun applyBlockedPackages(packages: ArrayList<String>) = onBlockedPackagesFetched(packages)

    /**
     * A null flag counts as false, so the caption stays visible.
     */
    fun setCaptionVisible(hideCount: Boolean?) = hideCaption(hideCount == true)

    fun seekToPosition(position: Long) {
        if (::simpleExoplayer.isInitialized) simpleExoplayer.seekTo(position)
    }

    fun stopPlayback() = stopExoPlayer()

    fun resetPlayback() = restartExoPlayer()

    fun setPlaybackPaused(paused: Boolean) {
        isPaused = paused
    }

    fun setChatOpen(open: Boolean) {
        isChatOpened = open
    }

    fun setSeekEnabled(enabled: Boolean) {
        // Enables or disables the forward-seek button; exit-dialog cancel and the end-of-time flow
        // call this.
        binding?.layoutPlayerControls?.btnSeekForward?.isEnabled = enabled
    }

    fun setSessionEnding(ending: Boolean) {
        isCallEnded = ending
    }

    fun setHandRaiseClicked(clicked: Boolean) {
        isHandRaised = clicked
    }

    fun startLiveTimer() = updateLiveTimer(this)

    fun showPlaybackControls() = setControlsVisibility(true)

    fun updateVolumeIndicator(volume: Int) {
        binding?.layoutVolume?.seekBarVolume?.progress = volume
    }

    fun presentInSession(count: String) {
        binding?.playerControls?.participantCountText?.text = count
    }

    fun onParticipantCountChanged(count: Int) = presentInSession(count.toString())

    /**
     * Maps the speaker flag to setSpeakerIcon's 1 (on) or 0 (off).
     */
    fun onSpeakerStateChanged(isSpeakerOn: Boolean) = setSpeakerIcon(if (isSpeakerOn) 1 else 0)

    fun onCameraStateChanged(isCameraOn: Boolean) = setVideoIconVisible(!isCameraOn)

    fun refreshSessionMetadata() = syncMediaState()

    fun applyMetaData(metaData: MetaDataStateFromDB?) = handleSessionMetaData(metaData)

    fun applyMetaData(values: HMSMetaDataValues) = applyCamState(values)

    fun participantList(participants: List<RoomParticipants>) = setParticipantViews()

    fun updateParticipantsView() = setParticipantViews()

    /**
     * Counts every entry in SessionManager's participant list, the local user included.
     */
    fun refreshParticipantViews() = presentInSession(SessionManager.getInstance().participants.size.toString())

    fun onSessionEnded() = performCleanUp(500L)

    fun onRoomEnded() = performCleanUp(500L)

    fun handleSessionExit() = endLiveSession()

    fun prepareForSessionEnd() = showDisconnectingProgress()

    fun releaseResources() = stopExoPlayer()

    fun releaseTutorResources() = disposeWebRtcView()

    fun releaseStudentResources() = disposeHlsView()

    fun releaseAndroidQResources() = stopScreenCapture()

    fun isAudioOnly(): Boolean = isAudioOnly

    fun isPresenter(): Boolean = isTutor

    /**
     * Returns the stored metadata's mic flag; onPlayerStateChanged ignores state changes while it
     * is true.
     */
    fun isTutorMicOnOf(): Boolean = mLiveSessionViewModel.getMetaDataValues().mic

    /**
     * Returns the stored metadata's camera flag.
     */
    fun hasActiveVideo(): Boolean = mLiveSessionViewModel.getMetaDataValues().cam

    /**
     * True unless a start error set hasJoinedSession or the user ended the call.
     */
    fun shouldRejoinSession(): Boolean = !hasJoinedSession && !isCallEnded

    fun shouldResumePlayback(): Boolean = isPaused

    fun isSecurityCheckFailed(): Boolean = shouldBlockAccess()

    fun showSecurityError() = showAccessBlockedDialog()

    fun showOverviewShowcase(): Boolean = isSideOverviewShowcaseSeen()

    fun getScreenShareTrack(): HMSVideoTrack? = mLiveSessionViewModel.getRemoteVideoTrack()

    fun retryNetwork() = rejoinHMSSession()

    fun restartHmsSession() = rejoinHMSSession()

    fun resumeSession() = rejoinHMSSession()

    fun continueWithSession() = initiateSession()

    fun handleRepublish(streamKey: String?) = hideStudentLoaders()

    fun updateSessionState() = setViewActive()

    fun updateJoinState() = hideStudentLoaders()

    fun finishJoinFlow() = hideStudentLoaders()

    fun hideReconnectingView() = resetReconnecting()

    fun updateConnectionStatus() = resetReconnecting()

    /**
     * Schedules an internet check on the main handler; onReconnected passes 0.
     */
    fun scheduleStateCheck(delayMillis: Long) = runDelayed({ checkInternetConnection() }, delayMillis)

    /**
     * Re-applies the orientation layout for the current orientation.
     */
    fun updateScreenMode() = handleOrientationChanges(isPortraitMode())

    fun updatePlayerViews() = refreshOverlayViews()

    fun updateViewsOnResume() = refreshOverlayViews()

    fun refreshAudioOnlyView() = setAudioIconVisible(isAudioOnly)

    fun updateAudioControls() = updateMicState(isMicOn)

    fun refreshMicState() = updateMicState(isMicOn)

    fun setAudioEnabled(enabled: Boolean) = updateMicState(enabled)

    fun setAudioOn(on: Boolean) = updateMicState(on)

    /**
     * Passes true, which hides the icon, when hand raise is disabled.
     */
    fun updateHandRaiseButton() = updateRaiseHandIcon(!mLiveSessionViewModel.isHandRaiseEnabled())

    fun resetHandRaiseButton() = resetRaisedHandIcon()

    fun resetHandRaiseView() = resetRaisedHandIcon()

    fun resetHandRaise() = resetRaisedHandIcon()

    fun clearHandRaiseUi() = resetRaisedHandIcon()

    fun clearSessionUi() = hideStatusViews()

    fun updateSeekPosition() = updatePlayerProgress()

    fun refreshLiveProgress() = updatePlayerProgress()

    fun onSeekCompleted() = updatePlayerProgress()

    fun onSkippedToNext() = goToLive()

    fun startStreamSwitch() = disposeWebRtcView()

    fun switchToWebRtcView() = switchToHandRaiseView()

    /**
     * Reads the new facing from the SDK track and tells any open settings panel.
     */
    fun onCameraOptionUpdated() {
        checkCameraFacing()
        supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().forEach { it.showCamera(cameraFacingIndex) }
    }

    fun handleDoubleTap() = toggleAspectRatio()

    /**
     * Stores the text as the status view's content description; startPlayback and showSnackbar
     * pass their URL or message here.
     */
    fun setPollQuestion(text: String) {
        binding?.statusText?.contentDescription = text
    }

    fun setPollQuestionText(text: String) = setPollQuestion(text)


    /**
     * Set when an answer is queued offline; initiateSession resends it after a reconnect while no
     * submission is recorded.
     */
    private var isPollAnswerPending = false
    private var isPollAnswerSubmitted = false
    private var localVideoTrack: HMSVideoTrack? = null
    /**
     * Numeric customer id of the first peer whose role is exactly "tutor"; null without an SDK,
     * without a tutor, or when the id is not a number.
     */
    private val tutorUserId: Int?
        get() = HmsSdkHolder.sdk?.peers?.firstOrNull { it.hmsRole.name == "tutor" }?.customerUserID?.toIntOrNull()
    /**
     * Wait in milliseconds used by onPublishStarted while the tutor is offline.
     */
    private val rejoinDelayMillis = 5000L
    /**
     * Connectivity collectors started in onResume and cancelled before each restart.
     */
    private var internetJob: Job? = null
    private var networkJob: Job? = null

    fun setupSessionControls() = setClickListeners()

    fun setupMediaSession() = setupPlayerStats()

    fun initHmsObservers() = observeStats()

    fun observePolls() = observeChatCount()

    fun observeHandRaise() = setObservers()

    fun onPermissionsGranted() = initiateSession()

    fun applyStudentLimit() = setDefaultParticipantCountForTutor()

    fun resetTabBackgrounds() {
        binding?.layoutPortraitTabs?.tvLiveSessionChatHeader?.setBackgroundResource(0)
        binding?.layoutPortraitTabs?.tvLiveSessionChatPolls?.setBackgroundResource(0)
        binding?.layoutPortraitTabs?.tvLiveSessionCourse?.setBackgroundResource(0)
    }

    fun updateCameraOption(changeToFrontCamera: Boolean) = updateCameraOptionForTutor(changeToFrontCamera)

    fun updatePlaybackStatus(state: Int, isPlaying: Boolean) = updateState(state, "updatePlaybackStatus")

    fun startRtcSpeedTest() = registerRtcStatsObserver()

    /**
     * Handles the chat switch, new polls and the end of the session from the event bus; other
     * events are ignored.
     */
    fun observeLiveEvents(event: Any) {
        when (event) {
            is ChatEnabledEvent -> mLiveSessionViewModel.setChatEnabled(true)
            is ChatDisabledEvent -> mLiveSessionViewModel.setChatEnabled(false)
            is PollCreatedEvent -> showPoll(event.poll, true)
            is EndSessionEvent -> performCleanUp(500L)
        }
    }

    /**
     * Replaces the current poll. A new poll starts its countdown and opens the options, while a
     * poll restored on rejoin is only stored.
     */
    fun showPoll(poll: CreatedPollData?, isNew: Boolean) {
        createdPoll = poll
        onPollStarted(isNew, this)
    }

    fun applyViewState(state: Any) = refreshOverlayViews()

    fun onCourseDetails(details: Any) = showSideMenuFragment(getTrialCourseFragment().also { it.setCourseDetails(details) })

    fun onCourseDetailsLoaded(details: Any) = showSideMenuFragment(getTrialCourseFragment().also { it.setCourseDetails(details) })

    fun onRefreshRequest(refresh: Boolean) {
        if (refresh) refreshOverlayViews()
    }

    fun onPeerToPeerCallStateUpdate(status: Any?) = refreshOverlayViews()

    fun onTutorSpeakingChanged(activity: LiveSessionActivity, connected: Boolean) {
        if (!connected) showSnackbar(getString(R.string.no_internet_error), Snackbar.LENGTH_INDEFINITE, NetworkStatus.NETWORK_DISCONNECTED.ordinal)
    }

    /**
     * Returns the action without running it; onTrackUpdate posts it, so the sink is attached on
     * the main thread.
     */
    fun trackUpdateAction(type: HMSTrackUpdate, peer: HMSPeer, activity: LiveSessionActivity, track: HMSTrack): () -> Unit = {
        if (type == HMSTrackUpdate.TRACK_ADDED && track is HMSVideoTrack && !peer.isLocal) {
            binding?.webRtcRenderer?.let { track.addSink(it) }
        }
    }

    /**
     * Null texts clear the matching views, and a null listener removes the click handler.
     */
    fun showActionButton(
        view: View, title: String?, description1: String?, description2: String?, cta1: String?, cta2: String?,
        onCta1: View.OnClickListener?, onCta2: View.OnClickListener?
    ) {
        view.findViewById<TextView>(R.id.fancyshowcase_title)?.text = title
        view.findViewById<TextView>(R.id.fancyshowcase_description1)?.text = description1
        view.findViewById<TextView>(R.id.fancyshowcase_description2)?.text = description2
        view.findViewById<TextView>(R.id.fancyshowcase_cta1_txt)?.text = cta1
        view.findViewById<TextView>(R.id.fancyshowcase_cta2_txt)?.text = cta2
        view.findViewById<View>(R.id.fancyshowcase_cta1)?.setOnClickListener(onCta1)
        view.findViewById<View>(R.id.fancyshowcase_cta2)?.setOnClickListener(onCta2)
    }

    companion object {

        fun setHandRaiseClicked(activity: LiveSessionActivity, value: Boolean) = activity.setHandRaiseClicked(value)

        /**
         * Returns false, so onHmsErrorExit shows its connection-error toast.
         */
        fun isAiActive(activity: LiveSessionActivity): Boolean = false

        /**
         * Schedules cleanup without delay.
         */
        fun closeSession(activity: LiveSessionActivity) = activity.performCleanUp(0L)

        fun setPollOpen(activity: LiveSessionActivity, value: Boolean) {
            activity.isLandscape = value
        }

        /**
         * The flag goes to hideStreamViews: true also hides the option icon, false only the stream
         * status.
         */
        fun updateHandRaiseState(activity: LiveSessionActivity, value: Boolean) {
            activity.hideStreamViews(value)
        }

        fun setPollOptionIndex(activity: LiveSessionActivity, value: Int) {
            activity.cameraFacingIndex = value
        }

        /**
         * Only a new poll starts anything: the results are reset, a countdown of the poll's
         * duration in seconds is started (60 when missing, so 30 gives 30 000 ms), the options are
         * enabled and the view model starts the poll.
         */
        fun onPollStarted(isStarted: Boolean, activity: LiveSessionActivity) {
            if (isStarted) {
                activity.pollResults = arrayListOf()
                activity.createdPoll?.let {
                    val duration = it.duration
                    activity.startCountDownTimer((duration ?: 60) * 1000L)
                    activity.pollsFragment.setOptionsEnabled(true)
                    activity.mLiveSessionViewModel.startPoll(
                        activity.createdPoll,
                        true
                    )
                }
            }
        }

        fun hideStatusLayout(activity: LiveSessionActivity) {
            activity.binding?.statusLayout?.visibility = View.GONE
            activity.dismissProgressTimerFragment()
        }

        /**
         * The index is the response error code from bindTopBanner: 1 retries the start, 0 the HMS
         * join and 2 the end. Other values do nothing.
         */
        fun onControlClicked(index: Int, activity: LiveSessionActivity, view: View) {
            when (index) {
                1 -> activity.startSession()
                0 -> activity.joinHmsSession()
                2 -> activity.endLiveSession()
            }
        }

        /**
         * Writes isMicOn, which onJoin and the mic refresh helpers read.
         */
        fun setRetryPending(activity: LiveSessionActivity, value: Boolean) {
            activity.isMicOn = value
        }

        /**
         * Writes isAudioOnly; performCleanUp passes true for a tutor and hideVideoBottomTopViews
         * passes false.
         */
        fun setVideoPaused(activity: LiveSessionActivity, value: Boolean) {
            activity.isAudioOnly = value
        }

        /**
         * Registers the unread-count, error and participant-count observers and the event-bus
         * subscription, in that order.
         */
        fun refreshSessionUi(activity: LiveSessionActivity) {
            activity.observeChatCount()
            activity.observeError()
            activity.observeParticipantCount()
            activity.subscribeToUpdates()
        }

        /**
         * Closes any open dialogs, posts LiveClassEndedEvent and any share dialog data, and
         * schedules cleanup after 500 ms.
         */
        fun onEndLiveSessionResponse(
            activity: LiveSessionActivity,
            model: EndLiveClassResponseModel
        ) {
            activity.confirmDialog?.dismiss()
            activity.alertDialog2?.dismiss()
            activity.progressDialog?.dismiss()
            AppLogger.d("@@LiveSessionActivity", "insides endLiveSession tutor end: ")
            (activity.application as ValmeraApplication).getRxBus()
                .send(LiveClassEndedEvent(activity.endClassFlag))
            model.data?.shareabilityDialog?.let { it1 ->
                (activity.application as ValmeraApplication).getRxBus().send(it1)
            }
            activity.performCleanUp(500)
        }

        /**
         * Rebuilds the player from defaultStreamUrl on each call.
         */
        fun updateLiveTimer(activity: LiveSessionActivity) {
            activity.initExoPlayer()
        }

        /**
         * Schedules the delayed control-hide pass.
         */
        fun refreshVideoView(activity: LiveSessionActivity) {
            activity.hideVideoBottomTopViews()
        }

        /**
         * Hides the mic status for students without mic permission.
         */
        fun stopPollTimer(activity: LiveSessionActivity) {
            activity.hideMicStatus()
        }

        fun isSessionLive(activity: LiveSessionActivity) = activity.floatingContainer

        /**
         * Stores whether the connection state object reports connected. A lost connection shows
         * the persistent no-internet snackbar; tutors also mark the no-internet state so the next
         * initSession reconnects, and students set isMicOn.
         */
        fun onInternetStatusChanged(activity: LiveSessionActivity, isConnected: Boolean) {
            val status =
                activity.mLiveSessionViewModel.getInternetConnectionState()
            activity.mLiveSessionViewModel.setInternetAvailable(status?.isConnected == true)

            if (!isConnected) {
                activity.runDelayed({
                    activity.showSnackbar(
                        activity.getString(R.string.no_internet_error), Snackbar.LENGTH_INDEFINITE, NetworkStatus.NETWORK_DISCONNECTED.ordinal
                    )
                }, 0)
                if (activity.isTutor) {
                    activity.isNoInternetShown = true
                    activity.mLiveSessionViewModel.setNoInternetState(true)
                } else {
                    activity.isMicOn = true
                }
            }
        }

        fun resetSessionState(activity: LiveSessionActivity) {
            activity.hideStudentLoaders()
        }

        fun hidePollResults(activity: LiveSessionActivity) {
            activity.refreshOnUiThread()
        }

        fun showAlertDialog(activity: LiveSessionActivity) {
            activity.fetchIfNeeded()
        }

        fun setNetworkPoor(activity: LiveSessionActivity, value: Boolean) {
            activity.hidePending = value
        }

        fun getPollStatus(activity: LiveSessionActivity) = activity.isAgora

        fun setSnackbar(activity: LiveSessionActivity, snackbar: Snackbar?) {
            activity.snackbar = snackbar
        }

        fun setHandRaised(activity: LiveSessionActivity, value: Boolean) {
            activity.isHandRaised = value
        }

        /**
         * The live flag is passed as the portrait request, so true gives the portrait layout and
         * false the landscape one.
         */
        fun onLiveStatusChanged(activity: LiveSessionActivity, value: Boolean) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveDataEvents: ")
            activity.handleOrientationChanges(value)
        }

        fun onHandRaiseClickedChanged(activity: LiveSessionActivity, isClicked: Boolean) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveDataEvents: isActivityHandRaiseClicked: $isClicked")
            activity.handleRaiseHand(isClicked)
        }

        /**
         * True shows the network-failure dialog; false and null do nothing visible.
         */
        fun onInternetFlowChanged(activity: LiveSessionActivity, value: Boolean?) {
            value?.let {
                if (it) {
                    activity.updateState(7, "observeInternetFlowNotWorkingDialog")
                    activity.dialogFour?.show()
                } else {
                    activity.updateState(8, "observeInternetFlowNotWorkingDialog")
                }
            }
        }

        /**
         * Shows the error layout with its icon. When the view model asks for the go-live tag, it
         * appears dimmed to 0.5 and replaces the live tag.
         */
        fun showNetworkError(activity: LiveSessionActivity, message: String) {
            activity.binding?.networkErrorLayout?.root?.show()
            activity.binding?.networkErrorLayout?.networkErrorText?.text = message
            activity.binding?.networkErrorLayout?.networkErrorIcon?.let {
                Glide.with(activity).load(R.drawable.ic_network_failed_loading).into(it)
            }
            if (activity.mLiveSessionViewModel.shouldShowGoLiveTag()) {
                activity.binding?.playerControls?.let {
                    it.tvGoLiveTag.alpha = 0.5f
                    it.tvGoLiveTag.show()
                    it.tvLiveTag.hide()
                }
            }
        }

        fun updateStreamState(activity: LiveSessionActivity, value: Boolean) {
            activity.postHandRaiseUpdate(value)
        }

        fun onGestureTouch(gDetector: GestureDetector, view: View, event: MotionEvent): Boolean {
            return gDetector.onTouchEvent(event)
        }

        fun setSessionStarted(activity: LiveSessionActivity, value: Boolean) {
            activity.isSessionStarted = value
        }

        fun onPollStopped(activity: LiveSessionActivity, value: Boolean) {
            activity.isPollActive = value
        }

        /**
         * Low network with the poll panel hidden shows the status text and the landscape hide
         * timer. Otherwise the text is hidden and the mic and hand-raise views are updated.
         */
        fun onLowNetworkChanged(activity: LiveSessionActivity, value: Boolean?) {
            if (ViewUtils.isTrue(value) && !activity.pollsFragment.isVisible) {
                activity.binding?.statusText?.show()
                activity.hideLiveControls()
            } else {
                activity.binding?.statusText?.hide()
                activity.updateViewVisibility(true)
            }
        }

        fun setNoInternetShown(activity: LiveSessionActivity, value: Boolean) {
            activity.isNoInternetShown = value
        }

        fun onControlsUpdate(activity: LiveSessionActivity, value: Boolean) {
            activity.updateViewVisibility(value)
        }

        fun setStreamReady(activity: LiveSessionActivity, value: Boolean) {
            activity.isPermissionCheckPending = value
        }

        /**
         * Any banner close finishes the activity.
         */
        fun onCloseClicked(activity: LiveSessionActivity, view: View) {
            activity.finish()
        }

        /**
         * The tutor's existing non-HMS session is applied before the HMS join.
         */
        fun onExistingSession(
            activity: LiveSessionActivity,
            model: GetExistingSessionResponseModel
        ) {
            activity.applyExistingSession(model.existingData)
            activity.joinHmsSession()
        }

        fun setChatEnabled(activity: LiveSessionActivity, value: Boolean) {
            activity.isChatEnabled = value
        }

        fun showLiveState(activity: LiveSessionActivity) {
            activity.initWebRtc()
        }

        /**
         * The title is loaded on the UI thread, which then joins the HMS session.
         */
        fun onSessionFetched(
            activity: LiveSessionActivity, model: GetExistingSessionResponseModel
        ) {
            activity.runOnUiThread {
                loadSessionTitle(activity)
            }
            activity.setParticipantViews()
        }

        /**
         * Copies the view model's title into the activity and the title view, refreshes the
         * session data and starts the HMS join.
         */
        fun loadSessionTitle(activity: LiveSessionActivity) {
            activity.sessionTitle = activity.mLiveSessionViewModel.getSessionTitle()
            activity.binding?.playerControls?.tvTitle?.text =
                activity.mLiveSessionViewModel.getSessionTitle()
            activity.mLiveSessionViewModel.refreshSessionData()
            activity.joinHmsSession()
        }

        fun hideNetworkError(activity: LiveSessionActivity) = activity.initSurfaceView()

        fun onExistingSessionV3(
            activity: LiveSessionActivity,
            model: GetExistingSessionV3ResponseModel
        ) {
            activity.applyExistingSessionV3(model.existingData)
            activity.joinHmsSession()
        }

        /**
         * A tutor handles and stores the metadata before the view model updates; students only
         * update the view model.
         */
        fun onMetaDataUpdated(activity: LiveSessionActivity, values: HMSMetaDataValues) {
            if (activity.isTutor) {
                activity.handleMetaDataUpdate(values)
                activity.mLiveSessionViewModel.storeMetaData(values)
            }
            activity.mLiveSessionViewModel.updateMetaData(values)
        }

        fun onMetaDataChanged(activity: LiveSessionActivity, values: HMSMetaDataValues) {
            activity.handleMetaDataUpdate(values)
        }

        private const val TAG = "@@LiveSessionActivity"

        @JvmStatic
        fun onMetaDataRefresh(activity: LiveSessionActivity, metaData: HMSMetaDataValues) {
            // true when the current user's id is on the blocked list
            var isBlocked = false

            // A user whose id is in the blocked list, or who cannot use the mic now, has their
            // hand raise withdrawn and the icon hidden. Without a blocked list this part is
            // skipped.
            metaData.blocked?.let {
                isBlocked = it.contains(activity.dataManager.getUserId().toString())
                if (!activity.noInternet) {
                    if (!isBlocked) {
                        if (activity.mLiveSessionViewModel.isMicAllowedNow()) {
                            if (activity.binding?.raiseHandLayout?.visibility == View.VISIBLE) {
                                activity.binding?.ivHandRaise?.show()
                            }
                        } else {
                            activity.withdrawHandRaise()
                            activity.updateRaiseHandIcon(true)
                        }
                    } else {
                        activity.withdrawHandRaise()
                        activity.updateRaiseHandIcon(true)
                    }
                }
            }
            activity.setVideoIconVisible(metaData.cam)
            activity.setStatusText(activity.getTurnedOffMessage(metaData.cam, true))
            activity.mControlsVisible = metaData.cam
            activity.setAudioIconVisible(metaData.mic)
            activity.setStatusText(activity.getTurnedOffMessage(metaData.cam, true))

            // When the view model locks the mic, the mic views refresh instead of the placeholder.
            if (activity.mLiveSessionViewModel.isMicLocked()) {
                activity.refreshMicState()
            } else {
                activity.setPlaceholderVisible(!metaData.cam)
            }

            // hr allows hand raise; it raises no hand. When hr is false, a raised hand is lowered.
            activity.mLiveSessionViewModel.setHandRaised(metaData.hr && activity.mLiveSessionViewModel.isHandRaised())
            // The icon appears only when hr allows hand raise, the user is not blocked, the
            // raise-hand layout is visible and the mic is allowed; every other case hides it.
            if (!metaData.hr || isBlocked) {
                activity.updateRaiseHandIcon(true)
            } else {
                val binding = activity.binding
                if (binding?.raiseHandLayout?.visibility == View.VISIBLE) {
                    if (activity.mLiveSessionViewModel.isMicAllowedNow()) {
                        activity.binding?.ivHandRaise?.show()
                    } else {
                        activity.updateRaiseHandIcon(true)
                    }
                } else {
                    activity.updateRaiseHandIcon(true)
                }
            }

            val shouldShowChatIcon = metaData.chat
            if (!activity.noInternet) {
                if (shouldShowChatIcon) {
                    SessionManager.getInstance().getEventBus().send(ChatEnabledEvent())
                } else {
                    SessionManager.getInstance().getEventBus().send(ChatDisabledEvent())
                }
            }
        }

        /**
         * Posts the active student count to the event bus; a null response sends nothing.
         */
        @JvmStatic
        fun onStudentCount(metaData: HybridSessionStudentCount?) {
            val studentCount = metaData?.data?.activeStudents

            AppLogger.d("##", "count: $studentCount")
            metaData?.let {
                SessionManager.getInstance().getEventBus().send(StudentCountEvent(0, it.data.activeStudents))
            }
        }

        /**
         * Applied 2 s later. During a poll the view model formats the count. Otherwise a tutor
         * sees the count minus one with a floor of 0 (1 shows "0", 4 shows "3"), and students see
         * it unchanged. A null count makes the !! throw.
         */
        @JvmStatic
        fun observeParticipantCount(activity: LiveSessionActivity, participantCount: Int?) {
            AppLogger.d(TAG, "observeParticipantCount: $participantCount")
            activity.runDelayed({
                if (activity.mLiveSessionViewModel.isPollActiveOf()) {
                    val participantCountView = activity.binding?.playerControls?.tvParticipantCount
                    participantCountView?.text =
                        activity.mLiveSessionViewModel.formatCount(participantCount!!, 1)
                } else {
                    if (activity.isTutor) {
                        // the tutor is not counted as a participant
                        val visiblePeopleCount = participantCount!!
                        if (visiblePeopleCount <= 1) {
                            activity.binding?.playerControls?.tvParticipantCount?.text = "0"
                        } else {
                            activity.binding?.playerControls?.tvParticipantCount?.text =
                                (visiblePeopleCount - 1).toString()
                        }
                    } else {
                        activity.binding?.playerControls?.tvParticipantCount?.text =
                            participantCount.toString()
                    }
                }
            }, 2000L)
        }

        /**
         * Null leaves the panel alone; true opens chat, false closes the side panel.
         */
        @JvmStatic
        fun onChatVisibility(activity: LiveSessionActivity, visible: Boolean?) {
            if (visible != null) {
                if (visible) {
                    activity.enableChat()
                } else {
                    activity.disposeSideMenu()
                }
            }
        }

        /**
         * Despite the retry label, this marks the hand raise as clicked and the session as not
         * started, waits 1 s, then ends the live session and cleans up.
         */
        @JvmStatic
        fun onHmsErrorRetry(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                setHandRaiseClicked(activity, true)
                setSessionStarted(activity, false)
                delay(1000)
                dialog?.dismiss()
                activity.handleSessionExit()
                activity.performCleanUp(0L)
            }
        }

        /**
         * Shows the connection-error toast, marks the session as started, waits 1 s and closes the
         * screen through an immediate cleanup.
         */
        @JvmStatic
        fun onHmsErrorExit(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                if (!isAiActive(activity)) {
                    activity.showToast(R.string.connection_error)
                }
                setHandRaiseClicked(activity, false)
                setSessionStarted(activity, true)
                delay(1000)
                dialog?.dismiss()
                closeSession(activity)
            }
        }

        /**
         * Sets the view model's update-status flag on the main dispatcher.
         */
        @JvmStatic
        fun onFallbackAlertPositive(
            activity: LiveSessionActivity,
            dialog: DialogInterface?,
            which: Int
        ) {
            activity.updateState(9, "setPositiveButton")
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.mLiveSessionViewModel.getStateHolder()?.updateStatusLiveData?.value = true
            }
        }

        /**
         * Forwards a non-null message to SessionManager with status 154.
         */
        fun onPublishStarted(message: String?) {
            AppLogger.d(TAG, "onPublishStarted: $message")
            message?.let {
                SessionManager.getInstance().updateSessionState(false, 154, it)
            }
        }

        @JvmStatic
        fun onHmsEndRetry(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                dialog?.dismiss()
                activity.handleSessionExit()
                activity.performCleanUp(0L)
            }
        }

        @JvmStatic
        fun onHmsEndExit(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.syncMediaState()
            }
        }

        @JvmStatic
        fun onNegativeButton(activity: LiveSessionActivity, dialogInterface: DialogInterface?, i: Int) {
            activity.updateState(10, "setNegativeButton")
            activity.performCleanUp(0L)
        }

        /**
         * Closing chat removes the side panel, and the room screen hides its icon; the progress
         * dialog closes in both cases.
         */
        @JvmStatic
        fun onScreenChanged(activity: LiveSessionActivity, screenType: String?) {
            if (screenType == "ChatFragment") {
                activity.disposeSideMenu()
            } else if (screenType == "RoomFragment") {
                activity.binding?.ivRoomIcon?.hide()
            }
            activity.dismissProgressTimerFragment()
        }

        /**
         * Any layout change hides the player controls; the layout name is unused.
         */
        @JvmStatic
        fun onLayoutChanged(activity: LiveSessionActivity, currentLayout: String?) {
            activity.binding?.playerControls?.root?.hide()
        }

        @JvmStatic
        fun onDelayedAction(activity: LiveSessionActivity) {
            activity.updateControlsVisibility()
        }

        /**
         * Packs the extras that getIntentData reads back under the same keys.
         */
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isFromDeeplink: Boolean,
            isFromExitingSession: String? = null,
            whoCalledMe: String,
            isTrial: Boolean? = false,
            isAgora: Int?,
            list: String? = null,
            screenStatus: String? = null,
            videoType: Boolean? = true,
            micType: Boolean? = true,
            cameraType: Int? = null,
            isFromPendingSession: Boolean? = false,
            accessScope: Int = AppConstants.AccessScope.BATCH.value,
            shouldUseNewServices: Boolean,
            sessionType: Int = 0,
        ): Intent {
            return Intent(context, LiveSessionActivity::class.java)
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isFromDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", isFromExitingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrial)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_LIST", list)
                .putExtra("PARAM_SCREEN_TYPE", screenStatus)
                .putExtra("PARAM_VIDEO_TYPE", videoType)
                .putExtra("PARAM_MIC_TYPE", micType)
                .putExtra("PARAM_CAMERA_TYPE", cameraType)
                .putExtra("PARAM_PC_SESSION", isFromPendingSession)
                .putExtra("PARAM_ACCESS_SCOPE", accessScope)
                .putExtra("PARAM_TYPE", sessionType)
                .putExtra("PARAM_NEW_SERVICES_ENABLED", shouldUseNewServices)
        }

    }
}

/** A joined peer joins the session's participants (role 0 the tutor, 1 a student); the join tells their watchers. */
private fun SessionManager.addParticipant(join: JoinSession, peer: HMSPeer) {
    // The mute flags are true when a track is missing or muted, since anything but false counts.
    // The new participant gets hand-raise status 0 and role 0 for the tutor or 1 for a student.
    participants.add(RoomParticipants(join.name, participantHash, android.R.drawable.sym_contact_card, peer.audioTrack?.isMute != false,
        peer.videoTrack?.isMute != false, 0, if (join.isTutor) 0 else 1, join.customerUserId, join.peerId, peer.isLocal, peer))
    notifyParticipantsChanged()
}
