package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import co.valmera.app.R
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.ui.antmedia.ui.session.fragments.LiveSessionRoomFragment
import co.valmera.app.ui.antmedia.ui.session.newLive.NewProgressTimerFragment
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityLiveSessionBinding
import java.util.ArrayList
import java.util.HashMap
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import queue.TaskQueue
import session.SessionManager
import callbacks.OnQueueCompleteListener
import analytics.Analytics
import hms.HmsSdkHolder
import logging.AppLogger
import extensions.gone
import extensions.toTimeString
import viewmodel.LiveSessionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory, HMSUpdateListener, View.OnClickListener {

    private var binding: ActivityLiveSessionBinding? = null

    private lateinit var simpleExoplayer: ExoPlayer
    var isFullScreen = false

    private var entityType: String? = null

    private var sessionId: String? = null

    private var bitratePopupMenu: TaskQueue? = null

    private var currentWindowIndex: Int = 0

    private var titleView: TextView? = null

    private var lastEventTime: Long = 0

    private var layoutContainer: LinearLayout? = null

    private var isHost: Boolean = false

    private var countDownTimer: CountDownTimer? = null
    private var isLandscape = false

    private val lazySessionHelper: Lazy<LiveSessionRoomFragment> =
        lazy {
            LiveSessionRoomFragment()
        }

    private var hlsUrl: String? = null

    private var authToken: String? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var progressTimerFragment: NewProgressTimerFragment? = null

    private var currentIndex = -1

    private var itemList: List<String> = ArrayList()

    fun createLeaveDialog(): AlertDialog {
        // Not cancelable, so the dialog can only be closed through Exit or Retry.
        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which ->
              onLeaveExitClicked(dialog, which)
            }
            .setPositiveButton(R.string.retry) { dialog, which ->
              onLeaveRetryClicked(dialog, which)
            }
            .setCancelable(false)
            .create()
    }

    // The tutor reports local stats, everyone else reports remote stats.
    fun registerRtcStatsObserver() {
        val sdk = HmsSdkHolder.getHmsSdk()
        // With no SDK instance, no observer is registered and no stats reach the view model.
        sdk?.addRtcStatsObserver(object : HMSStatsObserver {
            override fun onLocalAudioStats(
                audioStats: HMSLocalAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onLocalAudioStats: $audioStats")
                if (isTutor())
                    this@LiveSessionActivity.mLiveSessionViewModel.updateLocalAudioStats(audioStats)
            }

            override fun onLocalVideoStats(
                videoStats: MutableList<HMSLocalVideoStats>,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onLocalVideoStats: $videoStats")
                // Only the first entry of the local video stats is forwarded, and an empty list is
                // ignored.
                if (isTutor() && videoStats.isNotEmpty())
                    this@LiveSessionActivity.mLiveSessionViewModel.updateLocalVideoStats(videoStats[0])
            }

            override fun onRTCStats(rtcStats: HMSRTCStatsReport) {
                AppLogger.d("@@LiveSessionActivity", "onRTCStats: $rtcStats")
                if (isTutor())
                    this@LiveSessionActivity.mLiveSessionViewModel.updateRtcStats(rtcStats)
            }

            override fun onRemoteAudioStats(
                audioStats: HMSRemoteAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onRemoteAudioStats: $audioStats")
                if (!isTutor())
                    this@LiveSessionActivity.mLiveSessionViewModel.updateRemoteAudioStats(audioStats)
            }

            override fun onRemoteVideoStats(
                videoStats: HMSRemoteVideoStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("@@LiveSessionActivity", "onRemoteVideoStats: $videoStats")
                if (!isTutor())
                    this@LiveSessionActivity.mLiveSessionViewModel.updateRemoteVideoStats(videoStats)
            }
        })
    }

    fun startCountDownTimer(l3: Long) {
        // Each call replaces the stored timer reference, and the new timer is started right away.
        countDownTimer = CountDownTick(l3, this)
        isLandscape = true
        countDownTimer?.start()
    }

    fun getTurnedOffMessage(
        didFetchPrefsFromHls: Boolean?,
        getPrefs: Boolean
    ): String {
        // Returns an empty string unless didFetchPrefsFromHls is exactly false; both null and true
        // give "". getPrefs picks the "you" wording over the tutor wording, and a mic that is
        // still on yields the video-only message.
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

    fun toggleResizeMode() {
        AppLogger.d("@@LiveSessionActivity", "onAspectRatioChangeCalled: ")
        if (!mLiveSessionViewModel.isWebRtcMode()) {
            // Switches between fixed width and fit; any other current mode becomes fixed width.
            // WebRTC mode uses its own scaling instead.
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

    fun startQueue() {
        AppLogger.d("@@LiveSessionActivity", "startQueue: ")
        bitratePopupMenu?.setOnCompleteListener(object : OnQueueCompleteListener {
            // When the queue completes, the recording flag is set and the video view is refreshed.
            override fun onComplete() {
                setRecordingFlag(true)
                refreshVideoView()
            }
        })
        // The back stack is popped before the queue starts. The completion listener is set first
        // so it is already in place if the queue finishes at once.
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed()
        }
        bitratePopupMenu?.start()
    }

    fun enableChat() {
        val args = HashMap<String, Any>()
        args["status"] = true
        // The chat-open event is logged with status true before the side menu shows the chat
        // fragment.
        Analytics.logEvent("live_class_chat", args, this)
        showSideMenuFragment(getChatFragment())
        SessionManager.getInstance().onChatOpened()
    }

    // Updates the playback position label once a second while the player exists.
    fun startSeekIncrementJob() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The loop keeps going for as long as the player field is assigned. Ticks while a poll
            // is active skip the label update but still wait the full second.
            while (::simpleExoplayer.isInitialized) {
                if (!isPollActive) {
                    updateSeekPosition()
                    binding?.layoutPlayerControls?.tvCurrentPosition?.let {
                        it.text = simpleExoplayer.currentPosition.toTimeString()
                    }
                }
                // Running on Dispatchers.Main keeps player reads on the main thread.
                // lifecycleScope cancels this loop when the activity is destroyed.
                delay(1000)
            }
        }
    }

    fun getProgressTimerFragment(): NewProgressTimerFragment? {
        return progressTimerFragment
    }

    fun createRejoinDialog(): AlertDialog {
        // Not cancelable, so the dialog can only be closed through Exit or Retry.
        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which ->
                onRejoinExitClicked(dialog, which)
            }
            .setPositiveButton(R.string.retry) { dialog, which ->
                onRejoinRetryClicked(dialog, which)
            }
            .setCancelable(false)
            .create()
    }

        fun onJoinSessionResponse(b: JoinHMSSessionResponseModel) {
            hlsUrl = b.data.hlsUrl
            AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")

            if (isHost) {
                runDelayed({
                    showToastMessage(getString(R.string.joining_the_live_session))
                    updateJoinState()
                }, 0)
            }
            AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
            AppLogger.d("@@LiveSessionActivity", "joinHMSSession: token received")
            mLiveSessionViewModel.setStreamKey(b.data.streamKey)
            mLiveSessionViewModel.setToken(b.data.token)
            mLiveSessionViewModel.setMeetingUrl(b.data.meetingUrl)
            mLiveSessionViewModel.setRejoinDelay(b.data.rejoinDelay)
            mLiveSessionViewModel.setSeekbar(b.data.seekbar)
            entityType = b.data.entityType
            // Screen mirroring mode is only set when the flag is true; false leaves the current
            // mode unchanged.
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
            // A hybrid session forces zero lag and hand raise off, whatever the response says.
            if (b.data.hybridSession) {
                mLiveSessionViewModel.setZeroLag(false)
                mLiveSessionViewModel.setAllowHandraise(false)
            } else {
                mLiveSessionViewModel.setZeroLag(b.data.zeroLag)
                mLiveSessionViewModel.setAllowHandraise(b.data.allowHandraise)
                // Hand-raise enabled and visible states are only taken from the response when
                // sessionId is "0".
                if (sessionId == "0") {
                    mLiveSessionViewModel.setHandRaiseEnabled(b.data.allowHandraise)
                    mLiveSessionViewModel.setHandRaiseVisible(b.data.allowHandraise)
                }
            }
            // In HLS modes only the host joins with the token; others play the HLS stream.
            when {
                (mLiveSessionViewModel.isHlsMode() || mLiveSessionViewModel.isStreamMode()) -> {
                    when {
                        isHost -> {
                            startSessionWithToken(b.data.token)
                        }

                        else -> {
                            hlsUrl?.let {
                                startPlayback(it)
                            }
                        }
                    }
                    // The current mic and camera state is pushed to SessionManager only in HLS or
                    // stream mode.
                    SessionManager.getInstance().updateMediaState(mLiveSessionViewModel.getMediaState().mic, mLiveSessionViewModel.getMediaState().cam)
                }

                else -> {
                    startSessionWithToken(b.data.token)
                }
            }
            // Loading is cleared after session start or playback has been triggered, not when it
            // completes.
            mLiveSessionViewModel.setLoading(false)
            updateSessionState()
            resetRaisedHandIcon()
            // Metadata is applied 2000 ms after the join response, not at once.
            runDelayed({
                applyMetaData(b.data.metadata)
            }, 2000)
        }

    fun setParticipantViews() {
        AppLogger.d("@@LiveSessionActivity", "setParticipantsViews: ")
        // Posted to the UI thread so this can be called from any thread.
        runOnUiThread {
            refreshParticipantViews()
        }
    }

    fun stopExoPlayer() {
        AppLogger.d("@@LiveSessionActivity", "stopExoplayer: ")
        if (::simpleExoplayer.isInitialized) {
            // Position and window index are read before stop() and clearMediaItems(), because both
            // reset the playback state that these fields keep.
            lastEventTime = simpleExoplayer.currentPosition
            currentWindowIndex = simpleExoplayer.currentWindowIndex
            simpleExoplayer.stop()
            simpleExoplayer.clearMediaItems()
            simpleExoplayer.clearVideoSurface()
            simpleExoplayer.release()
            refreshTrackParameters()
            reportPlaybackPosition()
        }
        // Track and quality lists are cleared even when the player was never created, so callers
        // always see empty lists after this.
        mLiveSessionViewModel.getTrackList().clear()
        mLiveSessionViewModel.setQualityList(arrayListOf())
        binding?.layoutPlayerControls?.ivPlayerState?.gone()
    }


    fun getLiveSessionRoomFragment(): LiveSessionRoomFragment {
        // The fragment is created on first access, and every later call returns that same
        // instance.
        return lazySessionHelper.value
    }

}
