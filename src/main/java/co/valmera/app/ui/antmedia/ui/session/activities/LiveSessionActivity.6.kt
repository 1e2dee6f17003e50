package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.v0_2
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.ImageUtils
import databinding.LiveSessionBinding
import extensions.beGone
import extensions.beVisible
import hms.HmsSdkHolder
import kotlin.math.roundToInt
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import logging.AppLogger
import viewmodel.LiveSessionViewModel

/**
 * Screen for a live session on the HMS SDK. It switches between a portrait and a landscape layout
 * and forwards session, poll and media state to LiveSessionViewModel.
 */
class LiveSessionActivity : BaseActivity(), v0_2.d_2, MediaSource.Factory, HMSUpdateListener,
    View.OnClickListener {

    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var binding2: LiveSessionBinding? = null

    var pendingPollOption: OptionData? = null
    var classParams: ParamList = ParamList()

    var hasJoinedSession: Boolean = false
    var isAutoJoinPending: Boolean = false
    /**
     * Stays -1 until set. setVmData then passes it on as the string "-1".
     */
    var sessionId2: Int = -1
    var isFullScreen2: Boolean = false
    var participantRole: Int = 1
    var isTutor: Boolean = false
    var sessionTitle: String = ""

    fun joinHmsSession() {
        AppLogger.d("@@LiveSessionActivity", "call: joinHMSSession: isTutor: $isTutor")
        mLiveSessionViewModel.initJoinHmsSession()
        if (mLiveSessionViewModel.isJoinHmsSessionV3Enabled())
            // Only one response stream gets a handler, chosen by the V3 flag. The handler is
            // attached before joinHmsSession(classParams) below sends the request.
            mLiveSessionViewModel.getJoinHmsSessionResponseV3().i(this@LiveSessionActivity) { onJoinHmsSessionSuccess(it) }
        else
            mLiveSessionViewModel.getJoinHmsSessionResponse().i(this@LiveSessionActivity) { onJoinHmsSessionResponse(it) }
        mLiveSessionViewModel.joinHmsSession(classParams)
    }

    fun handleOrientationChanges(isPortraitRequested: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")
        if (isPortraitRequested) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            binding2?.bottomControls?.tvBottom?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
            binding2?.bottomControls?.tvBottomFullScreen?.setBackgroundResource(0)
            // The full-screen button is shown only for HLS sessions. This branch never hides it
            // for other sessions.
            if (mLiveSessionViewModel.isHlsSession())
                binding2?.bottomControls?.tvBottomFullScreen?.beVisible()

            binding2?.rlSession?.beVisible()
            binding2?.videoContainer?.let { videoContainer ->
                (videoContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // These !! calls need binding2 and clParent to be present. A missing view
                    // throws here.
                    s = binding2?.clParent?.id!!
                    h = binding2?.clParent?.id!!
                    k = ConstraintLayout.LayoutParams.UNSET
                    t = ConstraintLayout.LayoutParams.UNSET
                    height = 0
                    width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    R_2 = 0.4f
                    setMarginStart(0)
                    setMarginEnd(0)
                    topMargin = 0
                    bottomMargin = 0
                }.run {
                    // Assigning layoutParams back is what makes the view apply the changed
                    // constraints.
                    videoContainer.layoutParams = this
                }
            }

            binding2?.bottomControls?.root?.visibility = View.VISIBLE
            binding2?.secondaryContainer?.let { secondaryContainer ->
                (secondaryContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    k = binding2?.clParent?.id!!
                    u = binding2?.clParent?.id!!
                    s = binding2?.clParent?.id!!
                    i = binding2?.bottomControls?.root?.id!!
                    h = ConstraintLayout.LayoutParams.UNSET
                    height = 0
                    width = ConstraintLayout.LayoutParams.MATCH_PARENT
                }.run {
                    secondaryContainer.layoutParams = this
                }
            }

            if (mLiveSessionViewModel.isEmojiBarEnabled())
                binding2?.playerControls?.emojiBar?.let { emojiBar ->
                    (emojiBar.layoutParams as ConstraintLayout.LayoutParams).apply {
                        t = ConstraintLayout.LayoutParams.UNSET
                        r = ConstraintLayout.LayoutParams.UNSET
                        h = ConstraintLayout.LayoutParams.UNSET
                        s = binding2?.playerControls?.root?.id!!
                        u = binding2?.playerControls?.root?.id!!
                        k = binding2?.playerControls?.root?.id!!
                        setMarginEnd(0)
                    }.run {
                        emojiBar.layoutParams = this
                    }
                }

            setVideoRoundCorners(false)
            binding2?.playerControls?.ivFullscreen?.beVisible()
            // Only the portrait branch tells the view model about the mode. The landscape branch
            // leaves that flag as it was.
            mLiveSessionViewModel.setPortraitMode(true)
        } else {
            // The keyboard is closed before the bottom controls are hidden for landscape.
            hideKeyboard()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            binding2?.bottomControls?.root?.visibility = View.GONE
            // 13 dp is converted to pixels and truncated by toInt(). The same value is used for
            // all four video margins.
            val margin = ImageUtils.convertDpToPixel(13f, this).toInt()
            binding2?.rlSession?.beGone()
            binding2?.videoContainer?.let { videoContainer ->
                (videoContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    s = binding2?.clParent?.id!!
                    h = binding2?.clParent?.id!!
                    k = binding2?.clParent?.id!!
                    t = binding2?.sideContainer?.id!!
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

            binding2?.secondaryContainer?.let { secondaryContainer ->
                (secondaryContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                    k = binding2?.clParent?.id!!
                    u = binding2?.clParent?.id!!
                    s = ConstraintLayout.LayoutParams.UNSET
                    i = ConstraintLayout.LayoutParams.UNSET
                    h = binding2?.clParent?.id!!
                    height = 0
                    Q = 0.4f
                    width = 0
                }.run {
                    secondaryContainer.layoutParams = this
                }
            }

            if (mLiveSessionViewModel.isEmojiBarEnabled())
                binding2?.playerControls?.emojiBar?.let { emojiBar ->
                    (emojiBar.layoutParams as ConstraintLayout.LayoutParams).apply {
                        s = ConstraintLayout.LayoutParams.UNSET
                        u = ConstraintLayout.LayoutParams.UNSET
                        t = binding2?.playerControls?.anchorView?.id!!
                        r = binding2?.playerControls?.tvBottom?.id!!
                        k = binding2?.playerControls?.tvBottom?.id!!
                        h = binding2?.playerControls?.tvBottom?.id!!
                        // The _12sdp dimension is rounded to whole pixels.
                        setMarginEnd(getDimenValue(resources, R.dimen._12sdp).roundToInt())
                    }.run {
                        emojiBar.layoutParams = this
                    }
                }

            setVideoRoundCorners(true)
            binding2?.playerControls?.ivFullscreen?.beGone()
        }
        // Both orientations end by resizing the player view and refreshing control visibility.
        resizeExoView(0, 0)
        updateControlsVisibility()
    }

    fun endRoom() {
        when {
            hasJoinedSession -> {
                exitLiveSession()
            }

            else -> {
                // If the session was not joined, HLS streaming is stopped first. exitLiveSession
                // runs from both onSuccess and onError, so the screen exits whether or not the
                // stop works.
                HmsSdkHolder.getSdk()?.stopHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                    override fun onError(error: HMSException) {
                        AppLogger.e("@@LiveSessionActivity", "endRoom: Error: $error")
                        exitLiveSession()
                    }

                    override fun onSuccess() {
                        exitLiveSession()
                    }
                })
                // This runs as soon as the stop request is issued. It does not wait for either
                // callback.
                HmsSdkHolder.release()
            }

        }
    }

    fun setVmData() {
        AppLogger.d("@@LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setUserName(getUserName())
        mLiveSessionViewModel.setParticipantRole(participantRole)
        mLiveSessionViewModel.setSessionId(sessionId2.toString())
        mLiveSessionViewModel.setSessionTitle(sessionTitle)
    }


    fun applyCamState(values: HMSMetaDataValues) {
        setStatusText(
            getTurnedOffMessage(
                values.cam,
                true
            )
        )

        // The placeholder is shown exactly when the camera is off.
        setPlaceholderVisible(!values.cam)
    }

    fun checkInternetConnection() {
        AppLogger.d("@@LiveSessionActivity", "checkInternetConnection: ")
        // A null network helper makes the comparison false, so no message is shown. The check is
        // also skipped entirely when the view model says so.
        if (mLiveSessionViewModel.shouldSkipInternetCheck().not() && mLiveSessionViewModel.getNetworkHelper()?.isConnected(this) == false) {
            showMessageOnUiThread(
                getString(R.string.no_internet_error)
            )
        }
    }

    fun handleSessionMetaData(metaData: MetaDataStateFromDB?) {
        Log.i("@@LiveSessionActivity", "handleSessionMetaDataFromJoinApi invoked with metadata: $metaData")

        when {
            // For HLS sessions the metadata is ignored, and the availability flag is left
            // unchanged.
            mLiveSessionViewModel.isHlsSession().not() -> {

                if (metaData?.session != null) {
                    mLiveSessionViewModel.setSessionMetaDataAvailable(true)
                    mLiveSessionViewModel.setSessionMetaData(metaData.session)
                    mLiveSessionViewModel.setInitialSessionMetaData(metaData.session)
                    if (isTutor) {
                        // Only tutors take cam and mic state from the metadata. A null value
                        // counts as off.
                        mLiveSessionViewModel.setCamEnabled(metaData.session?.cam ?: false)
                        mLiveSessionViewModel.setMicEnabled(metaData.session?.mic ?: false)
                    }
                    // Without peer data, both pc-session values keep their previous state.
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

    fun submitPollAnswer(poll: CreatedPollData, option: OptionData) {
        when {
            isNetworkAvailable() -> {
                val submitPollData = SubmitPollData(
                    poll.pollId,
                    poll.sessionId,
                    dataManager.getUserId().toString(),
                    option.index ?: ""
                )

                HmsSdkHolder.sendPollSubmission(submitPollData)
                // The submission is always sent. It is only added to the submitted list while the
                // poll has not ended.
                if (mLiveSessionViewModel.hasPollEnded().not())
                    mLiveSessionViewModel.getSubmittedPolls().add(submitPollData)

                isAutoJoinPending = true
            }

            else -> {
                // When offline, nothing is sent. The chosen option is kept in pendingPollOption
                // instead.
                pendingPollOption = option
                isAutoJoinPending = false
            }
        }
    }

    fun setVideoRoundCorners(isRoundCorners: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "setVideoRoundCorners: ")
        (findViewById<FrameLayout>(R.id.flSnackbarParent)).apply {
            // clipToOutline only trims drawing to the view's outline. Rounded corners therefore
            // depend on that outline's shape.
            clipToOutline = isRoundCorners
        }
    }
}
