package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSourceFactory
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.antmedia.ui.session.newLive.NewProgressTimerFragment
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import d9.ViewUtils
import g5.LiveSessionBinding
import g9.ConfirmDialog
import javax.inject.Inject
import live.hms.stats.PlayerEventsCollector
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener
import ox.ShowcaseQueue
import p4.DataManager
import q5.BitratePopupMenu
import r5.SessionManager
import s5.LiveSessionViewModel
import vg.EventTracker
import xa.ChatConnection

class LiveSessionActivity : BaseActivity(),
    Player.Listener,
    MediaSource.Factory,
    HMSUpdateListener,
    View.OnClickListener {

    private var isChatOpened: Boolean = false
    private var isRecording: Boolean = false
    private var isBuffering: Boolean = false
    private var confirmDialog: ConfirmDialog? = null
    private lateinit var simpleExoplayer: ExoPlayer
    private var snackbar: Snackbar? = null
    private var lastStatsTime: Long = 0
    private var hlsUrl: String? = null
    private var isPlayerReleased: Boolean = false
    private var isPlayerReady: Boolean = false
    private var isStreamStarted: Boolean = false
    private var trackSelector: DefaultTrackSelector? = null
    private var isMicOn: Boolean = false
    private var streamId: String? = null
    private var sessionId: String? = null
    private var isReconnecting: Boolean = false
    private var showcaseQueue: ShowcaseQueue? = null
    private var isPipEnabled: Boolean = false
    private var description1View: TextView? = null
    private var isPollActive = false
    private var description2View: TextView? = null
    private var retryCount: Int = 0
    private var cta1TextView: TextView? = null
    private var elapsedMillis = 0L
    private var layoutContainer: LinearLayout? = null
    private var ctaContainer: LinearLayout? = null
    private var isTutor = false
    private var cta2TextView: TextView? = null
    private var statusText: TextView? = null
    private var streamUrl: String? = null

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var compositeDisposable: pu.a_2

    @Inject
    lateinit var eventTracker: EventTracker

    private var createdPoll: CreatedPollData? = null
    private var pendingPollOption: OptionData? = null
    private var countDownTimer: CountDownTimer? = null
    private var isHandRaised = false
    private var isCallEnded = false
    private var isAudioOnly = false
    private var screenShareTrack: HMSVideoTrack? = null
    private var token: String? = null
    private var entityType: String? = null
    private var lastEventTime = 0L
    private var playerEventsCollector: PlayerEventsCollector? = null
    private var alertDialog: AlertDialog? = null
    private var dialogTwo: AlertDialog? = null
    private var dialogThree: AlertDialog? = null
    private var chatConnection: ChatConnection? = null
    private var dialogFour: AlertDialog? = null
    private var binding: LiveSessionBinding? = null
    private var reconnectDialog: AlertDialog? = null
    private var isServiceBound = false
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var serviceConnection: ServiceConnection? = null
    private var bitratePopupMenu: BitratePopupMenu? = null
    private var isPaused: Boolean = false
    private var isNoInternetShown: Boolean = false
    private var isActive = false
    private var isFullScreenResize: Boolean = false
    private var isInRaiseHand: Boolean = false
    private var isChatEnabled = false
    private var progressTimerFragment: NewProgressTimerFragment? = null
    private var checkFloat = false
    private var hidePending = false
    private var floatingContainer: Boolean = false
    private var errorFlag: Boolean = false
    private var reconnectTimer: CountDownTimer? = null
    private var endClassFlag = false
    private var hasJoinedSession = false
    private var sessionTimer: CountDownTimer? = null
    private var cameraFacingIndex: Int = -1
    private var currentIndex = -1
    private var controlsHideDelayMs: Long = 7000L
    var isControlsVisible: Boolean = true
    private var participantRole: Int = 1
    private var pendingMessages: List<String> = ArrayList()
    private var customMessage: String = ""
    private var defaultStreamUrl: String = ""
    private var streamProtocol: String = "HLS"
    private var lastErrorMessage: String = ""
    private var userName: String = ""
    private var isOverlayShown: Boolean? = false
    private var isAgora: Int? = -1
    private var isPlaying: Boolean = true
    /**
     * Posts go to the main looper, so delayed work runs on the UI thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private var layoutMode = 1
    private var sessionTitle = ""
    private var currentPollIndex = -1
    private var batchName = ""
    private var pollResults: ArrayList<PollResultData> = arrayListOf()
    private var isFirstLoad = true
    private var classParams = ParamList()
    private val lazySessionHelper: Lazy<SessionHelper> = lazy { SessionHelper() }
    private val lazyInternalHelper: Lazy<InternalHelper> = lazy { InternalHelper() }
    private val chatFragment: Lazy<ChatFragment> = lazy { ChatFragment() }
    private val lazyJoinHelper: Lazy<JoinHelper> = lazy { JoinHelper() }
    /**
     * The factory is built on first use with no bandwidth listener.
     */
    private val dataSourceFactory: Lazy<DefaultDataSourceFactory> = lazy {
        DefaultDataSourceFactory(this, null, DefaultHttpDataSource.Factory())
    }
    /**
     * The lazy delegate yields one Runnable for the activity's lifetime, so the same instance can
     * be posted and removed.
     */
    private val hideUiRunnable: Lazy<Runnable> = lazy {
        Runnable { hideControls() }
    }

    fun setControlsVisibility(showControls: Boolean) {
        binding?.layoutPlayerControls?.let {
            it.topControls.visibility = ViewUtils.toVisibility(showControls)
            it.bottomControls.visibility = ViewUtils.toVisibility(showControls)
        }
    }

    fun onSuccessResult(result: String?) {
        // Only a non-null result containing "success" starts the session. Any other result leaves
        // everything unchanged.
        if (result != null && result.contains("success")) {
            onStartSessionResponse()
            startFloatingAnimation()
            // The retry count is written back only when the view model returns a non-null value.
            mLiveSessionViewModel.getLiveRetryCount()?.let {
                mLiveSessionViewModel.updateLiveRetryCount(it)
            }
        }
    }

    fun onJoinHmsSessionSuccess(joinHmsSessionResponseV3: JoinHmsSessionResponseV3) {
        // The response is handled before startSession so the session state is populated first. The
        // session starts only when an HLS URL is present.
        handleJoinHmsResponse(joinHmsSessionResponseV3)
        if (ViewUtils.isNotNullOrEmpty(joinHmsSessionResponseV3.data.hms.hlsUrl)) {
            startSession()
        }
    }

    fun onJoinHmsSessionResponse(response: JoinHMSSessionResponseModel?) {
        response?.let {
            // A null response skips both handling and starting the session.
            onJoinSessionResponse(it)
        }
        if (response != null && ViewUtils.isNotNullOrEmpty(response.data.hlsUrl)) {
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

    fun onShowcaseNextClick(view: View) {
        showcaseQueue?.cancel()
    }

    fun updateSeekControls(position: Long?, canSeekLiveForward: Boolean) {
        // Reading the lateinit player before it is assigned would throw, so the seek controls stay
        // untouched until then.
        if (!::simpleExoplayer.isInitialized) return
        val player = simpleExoplayer

        // A null position falls back to the player's own current position.
        val currentPos = position ?: player.currentPosition
        binding?.layoutPlayerControls?.let { ui ->
            ViewUtils.show(ui.tvDuration)
            // The forward button targets ten seconds past the current position. For example, at
            // 50_000 ms with a duration of 55_000 ms the target is 60_000 ms, so seeking is
            // disabled unless live seeking is allowed.
            val forwardTarget = currentPos + 10_000L
            // A zero duration blocks seeking even when the target is smaller. An unknown duration,
            // which the player reports as a negative value, also fails the check, so only
            // canSeekLiveForward can enable the button then.
            val forwardEnabled = (forwardTarget < player.duration && player.duration != 0L) || canSeekLiveForward
            ui.tvSeekAvailable.visibility = ViewUtils.toVisibility(forwardEnabled)
            ui.tvSeekUnavailable.visibility = ViewUtils.toVisibility(!forwardEnabled)
            ui.btnSeekForward.isEnabled = forwardEnabled
            // The disabled button is drawn at half opacity.
            ui.btnSeekForward.alpha = if (forwardEnabled) 1.0f else 0.5f
            // The placeholder appears only when forward seeking is unavailable and the controls
            // are hidden.
            setPlaceholderVisible(!forwardEnabled && !isControlsVisible)
        }

    }

    fun onShowcaseSkipClick(view: View) {
        showcaseQueue?.current()?.u()
    }

    fun refreshOverlayViews() {
        binding?.layoutOverlay?.root?.let { ViewUtils.hide(it) }
        if (mLiveSessionViewModel.isSeekForwardAllowed()) {
            binding?.layoutPlayerControls?.tvSeekAvailable?.alpha = 1f
        }
    }

    fun setSystemUiVisibilityChanged(visibility: Int) {
        // A zero result means the fullscreen flag was cleared and the system bars are showing.
        // Fullscreen is restored after controlsHideDelayMs, which is 7000 ms by default.
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            runDelayed({
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }, controlsHideDelayMs)
        }
    }

    fun onUnreadCountChanged(count: Int) {
        // Zero or negative counts take the else branch, which hides the badge and calls
        // hideStreamViews(true).
        if (count > 0) {
            // With the chat open, the stored unread count is reset instead of showing a badge.
            if (!getChatFragment().isVisible) {
                binding?.tvUnreadCount?.let { ViewUtils.show(it) }
                // Counts above 99 are capped for display, so 150 shows as "99+" in both the
                // counter and the badge.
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

    fun onErrorMessage(message: String?) {
        // A null or empty message falls back to the generic retry text.
        val errorMessage = if (message.isNullOrEmpty()) {
            getString(R.string.something_went_wrong_try_again)
        } else {
            message
        }
        // Tutors see the error in a dialog, while other roles see it in a banner.
        if (isTutor) {
            alertDialog?.setMessage(errorMessage)
            alertDialog?.show()
        } else {
            setupTutorBanner(errorMessage)
        }
    }

    /**
     * Only codes 0, 1 and 2 are handled; any other code is ignored. Tutors get a dialog and the
     * progress timer is dismissed, while others get a top banner.
     */
    fun onSessionResponseError(responses: ErrorResponses) {
        when (responses.code) {
            0 -> {
                // This is set before either branch runs, so code 0 marks the session as joined
                // whatever the role.
                hasJoinedSession = true
                if (isTutor) {
                    alertDialog?.setMessage(getString(R.string.failed_to_join_the_live_session))
                    alertDialog?.show()
                    dismissProgressTimerFragment()
                } else {
                    val message = if (ViewUtils.isNotNullOrEmpty(responses.message)) {
                        // The non-null assertion relies on the check above rejecting a null
                        // message.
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
        snackbar?.let { if (it.K()) it.w() }
    }

    fun onCloseClick(view: View) {
        closeScreen()
    }

}
