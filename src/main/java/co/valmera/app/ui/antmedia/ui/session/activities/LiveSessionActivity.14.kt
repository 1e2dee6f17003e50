package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.MediaSource
import analytics.EventTracker
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingDataV3
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.CurrencyFormatter
import com.google.gson.Gson
import databinding.LiveSessionBinding
import extensions.ViewUtils
import hms.HmsSdkHolder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import logging.AppLogger
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory, HMSUpdateListener,
    View.OnClickListener {

    /**
     * Delay of 7 seconds.
     */
    var controlsHideDelayMs: Long = 7000L
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    var isAutoJoinPending = false

    var isHandRaised: Boolean = false
    var isTutor: Boolean = false
    var isPaused: Boolean = false
    var sessionId2: Int = -1
    var sessionTitle: String? = ""
    var chatInput: String? = ""
    var hlsUrl2: String? = null
    var countDownTimer3: CountDownTimer? = null

    var currentIndex: Int = -1
    var hasJoinedSession: Boolean = false
    var isFullScreen2: Boolean = false
    var isFullScreenResize: Boolean = false
    var isLandscape: Boolean = false

    var lastStatsTime: Long = 0
    var elapsedMillis: Long = 0

    var createdPoll: CreatedPollData? = null

    @Inject
    lateinit var eventTracker: EventTracker

    var sessionId: String? = null

    var binding2: LiveSessionBinding? = null
    var dialogFour: AlertDialog? = null


    fun setDefaultParticipantCountForTutor() {
        if (mLiveSessionViewModel.shouldShowParticipantCount() && isTutor) {
            AppLogger.d("@@LiveSessionActivity", "setDefaultParticipantCountForTutor: inside if")
            // A tutor starts with a count of 1 for both participants and raised hands.
            binding2?.playerControls?.participantCountText?.text =
                mLiveSessionViewModel.formatParticipantCount(count = 1, raisedHandCount = 1)
        }
    }

    fun disposeWebRtcView() {
        AppLogger.d("@@LiveSessionActivity", "disposeWebRtcView: ")
        binding2?.webRtcRenderer?.let { renderer ->

            mLiveSessionViewModel.getLocalVideoTrack()?.removeSink(renderer)
            mLiveSessionViewModel.getRemoteVideoTrack()?.removeSink(renderer)

            mLiveSessionViewModel.setLocalVideoTrack(null)
            mLiveSessionViewModel.setRemoteVideoTrack(null)
            renderer.release()
            mLiveSessionViewModel.setRenderingActive(false)
        }
        // A zero delay queues the view swap after the current work, and it runs even when there is
        // no renderer to release.
        runDelayed({
            binding2?.playerView?.let { ViewUtils.hide(it) }
            binding2?.webRtcRenderer?.let { ViewUtils.show(it) }
            onWebRtcViewDisposed()
        }, 0L)
    }

    fun initHmsSdk(token: String) {
        AppLogger.d("@@LiveSessionActivity", "initHmsSdk: ")
        HmsSdkHolder.setSdk(HMSSDK.Builder(this).setTrackSettings(buildTrackSettings()).build())

        var metaData: HMSMetaData? = null
        if (isTutor) {
            val micStatus = if (mLiveSessionViewModel.getLocalPeerState().getMic()) {
                "TUTOR_MIC_UNMUTED"
            } else {
                "TUTOR_MIC_MUTED"
            }

            val videoStatus = if (mLiveSessionViewModel.getLocalPeerState().getCam()) {
                "TUTOR_VIDEO_ENABLED"
            } else {
                "TUTOR_VIDEO_DISABLED"
            }

            val chatStatus = if (HmsSdkHolder.isChatDisabled()) {
                "CHAT_DISABLED"
            } else {
                "CHAT_ENABLED"
            }

            // These flags are the inverse of the peer state: a mic that is on gives false for the
            // first flag, and a camera that is on gives false for the second.
            HmsSdkHolder.setMetaDataFlags(
                !mLiveSessionViewModel.getLocalPeerState().getMic(),
                !mLiveSessionViewModel.getLocalPeerState().getCam(),
                HmsSdkHolder.isChatDisabled(),
                getDataManager().isLiveFeatureEnabled(),
                mLiveSessionViewModel.isRecordingOn()
            )

            metaData = HMSMetaData(
                isChatEnabled = chatStatus,
                tutorMicStatus = micStatus,
                tutorVideoStatus = videoStatus,
                isRecordingOn = mLiveSessionViewModel.isRecordingOn()
            )
            if (ViewUtils.isNotEmpty(hlsUrl2)) {
                lifecycleScope.launch(Dispatchers.Main) {
                    showToastMessage(getString(R.string.your_live_session_is_starting_soon))
                }
            }
        } else {
            showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
            // A student starts HLS playback only before the session has started.
            if (ViewUtils.isNotEmpty(hlsUrl2) &&
                !mLiveSessionViewModel.isSessionStarted()
            ) {
                hlsUrl2?.let { url ->
                    startPlayback(url)
                }
            }

            if (mLiveSessionViewModel.isSessionStarted()) {
                binding2?.playerControls?.muteIcon?.let { ViewUtils.hide(it) }
            }
        }
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: token: $token")
        // Only a tutor joins with metadata, sent as JSON from HMSMetaData; a student joins with
        // the user id and token only.
        val hmsConfig = if (metaData != null) {
            HMSConfig(
                getDataManager().getUserId().toString(),
                token,
                Gson().toJson(metaData)
            )
        } else {
            HMSConfig(
                getDataManager().getUserId().toString(),
                token
            )
        }

        // The SDK was replaced above, so this join always uses the instance built in this call.
        HmsSdkHolder.getSdk()?.join(
            hmsConfig,
            this@LiveSessionActivity
        )
    }

    fun observeInternetFlowNotWorkingDialog() {
        AppLogger.d("@@LiveSessionActivity", "observeInternetFlowNotWorkingDialog: ")
        // The fallback dialog is created once and reused on later calls.
        if (dialogFour == null) {
            logFlowStep(6, "initialiseFallbackAlertDialog")
            dialogFour = createNetworkErrorDialog()
        }
        // The observer is tied to this activity's lifecycle and stops when the activity is
        // destroyed.
        mLiveSessionViewModel.getInternetFlowLiveData().observe(this) { value: Boolean? ->
            onInternetFlowChanged(this, value)
        }
    }

    fun updateEndButtonText() {
        val endButtonText = if (isTutor)
            getString(R.string.end_live)
        else
            getString(R.string.leave)
        binding2?.playerControls?.endLeaveText?.text = endButtonText

    }

    fun showStatusOverlay(message: String) {
        // The status text is only replaced in landscape while the overlay is hidden. The top
        // status label is updated only when the controls are hidden too.
        if (!isPortraitMode()) {
            if (binding2?.overlayLayout?.isVisible != true) {
                if (binding2?.playerControls?.root?.isVisible != true) {
                    binding2?.statusIcon?.let { ViewUtils.hide(it) }
                    binding2?.statusText?.let { ViewUtils.hide(it) }
                    binding2?.statusText?.text = message
                }
                binding2?.playerControls?.liveBadgeIcon?.let { ViewUtils.hide(it) }
                binding2?.playerControls?.statusLabel?.let { ViewUtils.hide(it) }
                binding2?.playerControls?.statusLabel?.text = message
            }
        }
        // Any running countdown is cancelled before a new one starts, so only the latest one runs.
        countDownTimer3?.cancel()
        startCountDownTimer()
    }

    fun setPollData(
        poll: CreatedPollData?,
        markAttempted: Boolean
    ) {
        // In landscape the whole call is ignored, so createdPoll keeps its previous value and
        // onPollStarted is not run.
        if (isLandscape) return

        isAutoJoinPending = false

        createdPoll = poll

        val options = poll?.getOptionList() ?: emptyList()
        // Letters follow the option's position, not the count of blank ones: if the third option
        // has empty text it becomes "C" even when the first two have text.
        var asciiStart = 65  // 'A'
        options.forEach { opt ->
            if (opt.getText() == "") {
                opt.setText(asciiStart.toChar().toString())
            }
            asciiStart += 1
        }

        // When no poll is open, the stored options are cleared before onPollStarted runs.
        if (!mLiveSessionViewModel.isPollOpen()) {
            mLiveSessionViewModel.setPollOptions(ArrayList())
        }
        runOnUiThread {
            onPollStarted(markAttempted, this)
        }
    }

    fun applyExistingSession(data: ExistingData) {
        elapsedMillis = data.getExpectedDuration()
        // Keeps the stats time 300 ahead of the expected duration, e.g. 60000 gives 60300.
        lastStatsTime = elapsedMillis + 300
        // Full-screen resize is on only when isWeb() returns exactly 1.
        isFullScreenResize = (data.isWeb() == 1)
        data.isSchedule()
        sessionTitle = data.title
        chatInput = data.batchCode
        mLiveSessionViewModel.setSessionType(data.type)

        mLiveSessionViewModel.setLocalLogEnabled(data.isLocalLogEnabled)
        if (data.streamKey != null)
            mLiveSessionViewModel.setStreamKey(data.streamKey)

        // A null title also passes this check and is written to the view; only an empty string is
        // skipped.
        if (sessionTitle != "") {
            binding2?.playerControls?.sessionTitleText?.text = sessionTitle
        }



        mLiveSessionViewModel.startStreamDetails()

    }

    fun doAntMediaTask() {
        AppLogger.d("@@LiveSessionActivity", "doAntMediaTask: ")
        // Runs initSession only when auto-join has not completed and no AI session is active. The
        // started flag is set after initSession returns.
        if (!mLiveSessionViewModel
                .isAutoJoinCompleted() &&
            !mLiveSessionViewModel.isAiSessionActive()
        ) {
            initSession()
            mLiveSessionViewModel.setAutoJoinStarted(true)
        }
    }

    fun observeViewModel() {
        // These four observers are added only when the view model reports it is not already
        // observing.
        if (!mLiveSessionViewModel
                .isObserving()
        ) {
            mLiveSessionViewModel.getMicStateLiveData()
                .observe(this) { value: Boolean? -> onLowNetworkChanged(this, value) }
            mLiveSessionViewModel.getHandRaiseLiveData()
                .observe(this) { value: Boolean? -> onHandRaiseClickedChanged(this, value) }
            mLiveSessionViewModel.getMetaDataLiveData()
                .observe(this) { values ->
                    onMetaDataUpdated(this, values)
                }
            mLiveSessionViewModel.getMetaDataChangesLiveData()
                .observe(this) { values ->
                    onMetaDataChanged(this, values)
                }
        }

        // The live-status observer is outside that check, so every call adds it again.
        mLiveSessionViewModel.getLiveStatusLiveData()
            .observe(this) { isLive: Boolean? -> onLiveStatusChanged(this, isLive) }
    }

    fun applyExistingSessionV3(data: ExistingDataV3) {
        elapsedMillis = data.getExpectedDuration()
        lastStatsTime = elapsedMillis + 300
        isFullScreenResize = (data.isWeb() == 1)
        data.isSchedule()
        sessionTitle = data.title
        chatInput = data.batchCode
        val sessionType = data.type
        // A null type leaves the current session type as it is, whereas applyExistingSession
        // always sets it.
        if (sessionType != null)
            mLiveSessionViewModel.setSessionType(
                CurrencyFormatter.getInstance().toSessionType(sessionType)
            )
        mLiveSessionViewModel.setLocalLogEnabled(data.isLocalLogEnabled)
        if (data.streamKey != null)
            mLiveSessionViewModel.setStreamKey(data.streamKey)

        if (sessionTitle != "") {
            binding2?.playerControls?.sessionTitleText?.text = sessionTitle
        }

        mLiveSessionViewModel.startStreamDetails()
    }

    fun showMicStatus() {
        // Nothing changes while a poll is open or the live tag is hidden.
        if (mLiveSessionViewModel.isPollOpen()) {
            return
        }

        if (!mLiveSessionViewModel.isLiveTagVisible()) return

        lifecycleScope.launch(Dispatchers.Main) {
            // While going live, the live tag is swapped for the go-live tag and the duration is
            // shown.
            if (mLiveSessionViewModel.isGoingLive()) {
                updateStreamState(false)
                binding2?.playerControls?.let {
                    ViewUtils.hide(it.tvLiveTag)
                    ViewUtils.show(it.tvGoLiveTag)
                    ViewUtils.show(it.tvDuration)
                }
            }
            binding2?.playerControls?.micButton?.let { ViewUtils.hide(it) }
            binding2?.playerControls?.micButton?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic,
                    theme
                )
            )

            binding2?.playerControls?.micButton?.isClickable = true
        }
    }
}
