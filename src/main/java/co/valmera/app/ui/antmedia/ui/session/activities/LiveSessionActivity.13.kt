package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.ServiceConnection
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import data.DataManager
import databinding.LiveSessionBinding
import hms.HmsSdkHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.stats.PlayerEventsCollector
import live.hms.video.sdk.HMSUpdateListener
import logging.AppLogger
import popup.BitratePopupMenu
import utils.ViewUtils
import viewmodel.LiveSessionViewModel
import javax.inject.Inject

/**
 * This activity is passed to ExoPlayer.Builder as its MediaSource.Factory, so every source the
 * player loads comes from this class.
 */
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory,
    HMSUpdateListener, View.OnClickListener {

    private lateinit var simpleExoplayer: ExoPlayer
    private var defaultStreamUrl: String = ""
    private var currentWindowIndex: Int = 0

    private lateinit var trackSelector: DefaultTrackSelector

    private var binding: LiveSessionBinding? = null

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var compositeDisposable: pu.a_2

    @Inject
    lateinit var schedulerProvider: vg.a_2

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var lastEventTime: Long = 0L

    private var isPipEnabled: Boolean = false
    private var elapsedMillis: Long = 0L
    private var isAudioOnly = false
    private var layoutMode: Int = 1
    private var isFullScreenResize: Boolean = false
    private var isPlaying: Boolean = false


    private lateinit var playerEventsCollector: PlayerEventsCollector

    private lateinit var alertDialog: androidx.appcompat.app.c_2
    private lateinit var dialogTwo: androidx.appcompat.app.c_2
    private lateinit var dialogThree: androidx.appcompat.app.c_2
    private lateinit var dialogFour: androidx.appcompat.app.c_2

    private var pendingMessages = mutableListOf<String>()

    private var hidePending: Boolean = false

    private var lastStatsTime = 0L
    private var hasJoinedSession = false
    private var reconnectDialog: androidx.appcompat.app.c_2? = null
    /**
     * Delay in milliseconds before the controls are hidden; 7000 is seven seconds.
     */
    private var controlsHideDelayMs = 7000L

    private var serviceConnection: ServiceConnection? = null
    private var timer: ox.a_2? = null

    private var isHmsPlayback = false
    private var isPollActive = false
    private var isHandRaised = false

    private var isServiceBound = false
    private var isFullScreen = false
    private var isPaused = false
    private var isStopped = false
    private var statusText: TextView? = null
    private var cta1TextView: TextView? = null
    private var cta2TextView: TextView? = null
    private var description2View: TextView? = null
    private var bottomControls: LinearLayout? = null
    private lateinit var floatingContainer: LinearLayout
    private var isControlsVisible: Boolean = true
    private var snackbar: Snackbar? = null
    private var sessionId: String? = null
    private var sessionId2: Int = -1
    private var entityType: String? = null
    private var currentIndex = -1
    private var isActive = false

    private var isChatEnabled = false

    /**
     * Reads simpleExoplayer directly, so it throws if called before initExoPlayer has assigned it.
     */
    private fun updatePlayerProgress() {
        val player = simpleExoplayer
        binding?.playerControls?.timeBar?.let {
            // With chat off and a duration under 60000 ms (one minute), the bar's duration is set
            // to the current position, so the bar always reads as full; otherwise it spans the
            // real duration.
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
     * Removes the stats observer for the active path. HMS playback, an HMS session or player mode
     * uses the SDK's RTC observer. Otherwise the ExoPlayer events collector is used.
     */
    private fun disposeStatsObservers() {
        AppLogger.debug("@@LiveSessionActivity", "disposeStatsObservers: ")
        if (isHmsPlayback) {
            HmsSdkHolder.getSdk()?.removeRtcStatsObserver()
        } else {
            if (mLiveSessionViewModel.isHmsSession || mLiveSessionViewModel.isPlayerMode) {
                HmsSdkHolder.getSdk()?.removeRtcStatsObserver()
            } else {
                // The collector may never have been set up. Without this check, touching it would
                // throw UninitializedPropertyAccessException.
                if (::playerEventsCollector.isInitialized)
                    playerEventsCollector.removeStatsListener()
            }

        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private fun initExoPlayer() {
        AppLogger.debug("@@LiveSessionActivity", "initExoPlayer: ")
        // Cleared on every init so each new player starts as not yet started.
        mLiveSessionViewModel.isPlaybackStarted = false
        binding?.surfaceView?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE

        // Fill mode stretches to the view in both directions. Fixed width keeps the aspect ratio
        // and derives the height from the width.
        if (isFullScreenResize) {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        } else {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }

        val bandwidthMeter: BandwidthMeter = DefaultBandwidthMeter.Builder(this).build()

        val videoTrackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()

        trackSelector = DefaultTrackSelector(this, videoTrackSelectionFactory)

        // The 30000000-byte target caps buffered data near 30 MB. Because time thresholds win, the
        // duration-based buffer limits still apply when that byte target is hit first.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setTargetBufferBytes(30000000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()


        // A second call must release the old player before the field is replaced, or its decoders
        // and loaders stay held with no reference left to free them.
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
        // EXACT makes seeks land on the requested position rather than a nearby sync frame, which
        // can make each seek slower.
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)


        preparePlayer(defaultStreamUrl)

        binding?.playerView?.player = simpleExoplayer

        if (!isPipEnabled) {
            isPipEnabled = true
        }

        // Playback starts as soon as enough is buffered.
        simpleExoplayer.playWhenReady = true

        // Replay starts at the end of the stream. Otherwise playback resumes at the saved window
        // and position.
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

                                // A source error is re-prepared only when the view model allows a
                                // retry. The error is reported either way.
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
                                // A renderer error is retried after 2000 ms rather than at once.
                                runAfterDelay({ preparePlayer(defaultStreamUrl) }, 2000)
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
                                    "onPlayerError: TYPE_REMOTE: " + error.unexpectedException.message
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
                // While this check holds, every state change is ignored, including the idle
                // re-prepare and the chat toggling below.
                if (isTutorMicOnOf()) {
                    return
                }

                when (playbackState) {

                    Player.STATE_IDLE -> {
                        AppLogger.debug(
                            "@@LiveSessionActivity",
                            "onPlayerStateChanged: STATE_IDLE: " + playbackState
                        )
                        // Any drop to idle re-prepares the same URL with no delay, so this loops
                        // for as long as the stream keeps failing.
                        runAfterDelay({ preparePlayer(defaultStreamUrl) }, 0)
                    }

                    Player.STATE_BUFFERING -> {
                        AppLogger.debug(
                            "@@LiveSessionActivity",
                            "onPlayerStateChanged: STATE_BUFFERING: " + playbackState
                        )
                        // Chat is opened while buffering and closed again in STATE_READY.
                        setChatOpen(true)
                    }

                    Player.STATE_READY -> {
                        setChatOpen(false)
                        AppLogger.debug(
                            "@@LiveSessionActivity",
                            "onPlayerStateChanged: STATE_READY: " + playbackState
                        )

                        if (isTutor()) {
                            // Only the tutor's time bar is refreshed when playback becomes ready.
                            CoroutineScope(Dispatchers.Main).launch { updatePlayerProgress() }
                        }
                    }

                    Player.STATE_ENDED -> {
                        AppLogger.debug(
                            "@@LiveSessionActivity",
                            "onPlayerStateChanged: STATE_ENDED: " + playbackState
                        )
                        // Reaching the end of the media is not enough by itself; the session must
                        // also be marked ended in the view model.
                        if (mLiveSessionViewModel.isSessionEnded) onSessionEnded()

                    }
                }
            }


            override fun onRenderedFirstFrame() {
                AppLogger.debug(
                    "@@LiveSessionActivity",
                    "initExoPlayer: onRenderedFirstFrame: "
                )
                // The loading views are hidden only once a frame is actually drawn, not when the
                // state becomes ready.
                binding?.loadingText?.let { ViewUtils.hide(it) }
                binding?.loadingLayout?.visibility = View.GONE
                binding?.loadingMessageText?.visibility = View.GONE

                showPlaybackControls()
                resetSessionState()


                updatePlaybackStatus(1, true)
            }

            override fun onVideoSizeChanged(
                videoSize: VideoSize
            ) {

                AppLogger.debug(
                    "@@LiveSessionActivity",
                    "onVideoSizeChanged: width :" + videoSize.width +
                            " height :" + videoSize.height
                )
                HashMap<String, String>().put(
                    "Video resolution",
                    " width :" + videoSize.width + " height :" + videoSize.height
                )

                val isQualityButtonVisible =
                    binding?.playerControls?.qualityButton?.visibility == View.VISIBLE

                // The quality menu is built only while the button is still hidden. Once it is
                // shown, later size changes do not rebuild the menu or the list of qualities.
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

                    // With no qualities found, the button stays hidden, so the menu is rebuilt on
                    // the next size change.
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
                runOnUiThread {
                    // On an audio sink error the player skips to the next item. This is posted to
                    // the UI thread so the player is touched only from there.
                    simpleExoplayer.next()
                    onSkippedToNext()
                }
            }
        })
    }


}
