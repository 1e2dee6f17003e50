package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.res.Configuration
import android.net.Uri
import android.os.CountDownTimer
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.ui.antmedia.ui.session.fragments.TrialCourseLiveClassFragment
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import databinding.LiveSessionBinding
import di.ViewModelFactory
import extensions.hide
import extensions.show
import hms.HmsSdkHolder
import javax.inject.Inject
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.sdk.HMSUpdateListener
import utils.AppLogger
import utils.BlockedPackagesChecker
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory, HMSUpdateListener, View.OnClickListener {
    private lateinit var userName: String
    private var sessionId: String? = null

    private var cta2TextView: TextView? = null
    private var isPaused = false
    private lateinit var whoCalledMe: String
    private var selectedOptionIndex: Int? = -1
    private var authToken: String? = null

    private var entityType: String? = null
    var createdPoll: CreatedPollData? = null
    private var pendingPollOption: OptionData? = null
    private var countDownTimer: CountDownTimer? = null
    var isPollEnded = false
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var sessionId2 = -1
    var isAudioOnly = false
    private var isTutor = false
    private var sessionStartTime: Long = 0
    private var isFirstLoad = true

    @Inject
    lateinit var vmFactory: ViewModelFactory

    var isSwitched = false
    private var snackbar: Snackbar? = null
    private var isNoInternetShown = false
    private var isFullScreen2 = false

    private var lastErrorMessage = ""

    // A local host peer reports its own audio flag; otherwise the observed audio state is used (defaults to true).
    private val isHostAudioAllowed: Boolean

        get() = if (mLiveSessionViewModel.getHostPeer()?.isLocal == true) mLiveSessionViewModel.getHostPeer()?.isAudioOn == true else mLiveSessionViewModel.getHostPeer()?.audioState?.value ?: true

    private fun restoreMediaAfterReconnect() {

        hideReconnectingView()
        // Only a snackbar showing the no-internet message is dismissed; snackbars with other
        // errors stay visible.
        if (snackbar?.isShown == true && lastErrorMessage == getString(R.string.no_internet_error))
                snackbar?.dismiss()

        // Camera and mic are restored from the saved AV settings, so the user's on/off choices
        // survive the reconnect.
        mLiveSessionViewModel.updateCamera(mLiveSessionViewModel.getAvSettings().cam)
        mLiveSessionViewModel.updateMic(mLiveSessionViewModel.getAvSettings().mic)
        // The reconnect flag is inverted rather than set, so each completed reconnect flips its
        // value once.
        HmsSdkHolder.setReconnectFlag(!HmsSdkHolder.getReconnectFlag())
    }

    fun setRecordingFlag(enabled: Boolean) {
        isPaused = enabled
    }

     private fun switchToHandRaiseView() {
        AppLogger.d("@@LiveSessionActivity", "switchViewToWebRtc: isWebRtc requested:")
        // lifecycleScope drops this work if the activity is destroyed before it runs.
        lifecycleScope.launch {
            // The HLS player is released before the WebRTC view is prepared, and only when HLS is
            // actually playing.
            if (mLiveSessionViewModel.isHlsPlaying())
                releaseHlsPlayer()
            prepareWebRtcView()
            binding?.webRtcRenderer?.show()
            binding?.layoutToolbar?.ivHandRaise?.show()
            binding?.layoutToolbar?.tvHandRaise?.hide()
        }
    }

    fun buildHlsMediaSource(uri: Uri): HlsMediaSource {
        AppLogger.d("@@LiveSessionActivity", "buildHLSMediaSource: ")
        val mediaItem: MediaItem = MediaItem.Builder().setUri(uri).f(0L).build()

        // Chunkless preparation lets the HLS source read track info from the playlist without
        // first loading media segments.
        return HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(mediaItem)
    }

    /**
     * The fragment is created on the first getTrialCourseFragment call, and that same instance is
     * returned on every later call.
     */
    private val lazyJoinHelper: Lazy<TrialCourseLiveClassFragment> = lazy { TrialCourseLiveClassFragment() }

    private fun getTrialCourseFragment(): TrialCourseLiveClassFragment {
        return lazyJoinHelper.value
    }

    private fun isPortraitMode(): Boolean {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        AppLogger.d("@@LiveSessionActivity", "isPortraitMode: $isPortrait")
        return isPortrait
    }

    private fun onStartSessionResponse() {
        AppLogger.d("@@LiveSessionActivity", "onStartSessionResponse: ")
        // Waiting views, progress and controls are set up only on the first connection; later
        // calls skip this and just reset the session flags below.
        if (mLiveSessionViewModel.isAlreadyConnected().not()) {
            binding?.layoutWaiting?.visibility = View.GONE
            binding?.tvWaiting?.visibility = View.GONE
            hideProgressView()
            showConnectionStatus(getString(R.string.connected))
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
        if (mLiveSessionViewModel.isHybrid() && (mLiveSessionViewModel.shouldHideCount().not())) {
            // Polls every 5 seconds; the loop ends when the scope is cancelled during delay.
            lifecycleScope.launch {
                // Each pass calls pollSessionStatus and then waits 5000 ms, so polls are at least
                // 5 seconds apart plus the time the call takes.
                while (NonCancellable.isActive) {
                    mLiveSessionViewModel.pollSessionStatus()
                    delay(5000)
                }
            }
        }
    }

    private fun setupSeekBar() {
        AppLogger.d("@@LiveSessionActivity", "setSeekBar: ")
        // The seek bar's 0 to 10 steps map one to one onto the volume value passed to the audio
        // track.
        binding?.layoutVolume?.seekBarVolume?.max = 10
        binding?.layoutVolume?.seekBarVolume?.progress = mLiveSessionViewModel.getVolume().toInt()
        binding?.layoutVolume?.seekBarVolume?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                AppLogger.d("@@LiveSessionActivity", "seek value: $progress")
                // A progress of 0 is pushed back to 1, so the stored volume stays in the range 1
                // to 10 and never reaches silence.
                if (progress == 0) {
                    binding?.layoutVolume?.seekBarVolume?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else mLiveSessionViewModel.setVolume(progress.toDouble())
                // Only a remote host audio track gets the new volume; for any other track type the
                // cast yields null and only the stored value and indicator change.
                val track = mLiveSessionViewModel.getHostTrack() as? HMSRemoteAudioTrack
                track?.setVolume(mLiveSessionViewModel.getVolume())
                updateVolumeIndicator(mLiveSessionViewModel.getVolume().toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    private fun clearPollState() {
        countDownTimer?.cancel()
        // An ended poll keeps its data so its result stays available; only a poll that did not end
        // is cleared.
        if (!isPollEnded) {
            createdPoll = null
            mLiveSessionViewModel.setCreatedPoll(null)
        }
        pendingPollOption = null
        mLiveSessionViewModel.setPollActive(false)
        // isPollEnded is reset here, so the next clear treats a new poll as not ended.
        if (isPollEnded) isPollEnded = false
    }


    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        AppLogger.d("@@LiveSessionActivity", "onBlockedPackagesFetched")
        super.onBlockedPackagesFetched(blockedPackages)
        // The package check runs in a coroutine on the main dispatcher after the base class has
        // handled the list.
        MainScope().launch {
            val blockedPackagesChecker = BlockedPackagesChecker(this@LiveSessionActivity)
            blockedPackagesChecker.checkPackages(
                blockedPackages, BlockedPackagesCheckCallback(
                    this, this@LiveSessionActivity
                )
            )
        }
    }

    private fun startEndSessionActivity() {
        // A missing title view gives the text "null" here, as toString is called on a null
        // receiver.
        val liveClassChatInput = binding?.layoutToolbar?.tvTitle?.text.toString()
        val stopTitle = mLiveSessionViewModel.getLiveCourseDetails()?.details?.name ?: ""
        val stopDescription = mLiveSessionViewModel.getLiveCourseDetails()?.details?.description ?: ""
        val imageUrl = mLiveSessionViewModel.getLiveCourseDetails()?.details?.imageUrl ?: ""
        val stopUploadedImages = mLiveSessionViewModel.getSessionId()
        val stopIsTutor = isTutor
        val stopPaymentsEnabled = mLiveSessionViewModel.isPaymentEnabled()

        val stopIsAudioOnly = isAudioOnly
        // sessionId2 stays -1 until it is assigned, and that value is passed on unchanged.
        val stopSessionId = sessionId2
        val stopWhoCalledMe = whoCalledMe
        val stopOptionSelected = selectedOptionIndex
        // A missing PARAM_LIST extra becomes the string "null", not an empty value.
        val stopBatchId = intent.getStringExtra("PARAM_LIST").toString()
        val stopAuthToken = authToken
        val stopEntityType = entityType
        val stopWhiteBoardWindowId = getDataManager().getWhiteboardId()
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
     * userName is lateinit, so calling this before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    fun getUserName(): String {
        return userName
    }

}
