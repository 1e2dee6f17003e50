package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.EventTracker
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.TimeBar
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.ImageUtils
import databinding.LiveSessionBinding
import extensions.ViewUtils
import helpers.AppLogger
import helpers.DateUtils2
import hms.HmsSdkHolder
import java.util.Calendar
import javax.inject.Inject
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import models.EndSessionRequest
import org.webrtc.RendererCommon
import viewmodels.LiveSessionViewModel

/**
 * Activity for a live session. It is both the player listener and the media source factory, and it
 * also receives HMS room updates.
 */
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory,
    HMSUpdateListener, View.OnClickListener {

    var binding2: LiveSessionBinding? = null
    var isTutor: Boolean = false
    var sessionId: String? = null
    var isNoInternetShown: Boolean = false

    @Inject
    lateinit var eventTracker: EventTracker
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isFullScreen2: Boolean = false

    var currentIndex = -1
    var sessionId2 = -1
    var isAgora: Int? = -1
    var sessionTitle: String = ""
    var classParams: ParamList = ParamList()

    fun endSession() {
        HmsSdkHolder.getHmsSdk()?.endRoom(
            "Tutor ended session! Thanks for coming!",
            true,
            object : HMSActionResultListener {
                override fun onError(error: HMSException) {
                    AppLogger.logError("@@LiveSessionActivity", "endRoom: Error: $error")
                    // If ending the room fails, the user still leaves the room, so the screen is
                    // never stuck in the session.
                    leaveRoom()
                }

                override fun onSuccess() {
                    // The screen-share sink is removed before the renderer is released, so the
                    // track never draws into a released renderer.
                    if (mLiveSessionViewModel.isScreenShared()) {
                        binding2?.surfaceViewRenderer?.let {
                            getScreenShareTrack()?.removeSink(it)
                        }
                        binding2?.surfaceViewRenderer?.release()
                    }
                    onRoomEnded()
                }
            })
    }

    fun setupTimeBar() {
        binding2?.layoutPlayerControls?.timeBar?.let { exoTimeBar ->
            exoTimeBar.setPlayedColor(exoTimeBar.resources.getColor(R.color.colorPrimary))
            exoTimeBar.setScrubberColor(exoTimeBar.resources.getColor(R.color.white))
            exoTimeBar.setUnplayedColor(exoTimeBar.resources.getColor(R.color.color_CED5E0))

            exoTimeBar.addListener(object : TimeBar.OnScrubListener {
                override fun onScrubMove(timeBar: TimeBar, position: Long) {}

                override fun onScrubStart(timeBar: TimeBar, position: Long) {
                    // setSessionEnding is set to true while the user drags and back to false at
                    // the end of onScrubStop, so the two calls always come in pairs.
                    setSessionEnding(true)
                }

                override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                    // The hand-raised flag has to be worked out before seekTo, because afterwards
                    // currentPosition already equals the new position. Dragging back from 90000 ms
                    // to 30000 ms sets it to true.
                    setHandRaised(position < simpleExoplayer.currentPosition)
                    simpleExoplayer.seekTo(position)
                    onSeekCompleted()
                    seekToPosition(position)
                    setSessionEnding(false)
                }
            })
        }
    }

    fun setFitScreenView() {
        AppLogger.logDebug("@@LiveSessionActivity", "setFitScreenView: ")
        // The side panel is shown first because the video's end edge is constrained to it.
        binding2?.sidePanel?.let {
            ViewUtils.show(it)
        }
        updateControlsVisibility()
        updateViewVisibility(true)
        hideStreamViews(removeSlogo = true)

        binding2?.layoutPlayerControls?.root?.let {
            ViewUtils.show(it)
        }

        binding2?.layoutPlayerControls?.root?.let {
            ViewUtils.show(it)
        }

        binding2?.layoutPlayerControls?.ivFullScreen?.setImageDrawable(z0.h_2.e(resources, R.drawable.ic_new_maximize, null))

        val constraintMargin = ImageUtils.dpToPx(16f)
        binding2?.videoContainer?.let { imageView ->
            (imageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The !! calls throw when parentLayout or sidePanel is missing from the binding,
                // so both must be present in the layout.
                startToStart = binding2?.parentLayout?.id!!
                endToStart = binding2?.sidePanel?.id!!
                topToTop = binding2?.parentLayout?.id!!
                bottomToBottom = binding2?.parentLayout?.id!!

                height = ViewGroup.LayoutParams.MATCH_PARENT
                // A width of 0 means match-constraint. The video stretches from the parent's start
                // to the side panel's start, minus the 16 dp margins.
                width = 0
                marginStart = constraintMargin
                marginEnd = constraintMargin
                topMargin = constraintMargin
                bottomMargin = constraintMargin
                imageView.layoutParams = this
            }
        }
        binding2?.videoContainer?.setBackgroundResource(R.drawable.less_rounded_corners)
        // The scaling type is stored in the view model and also applied to the renderer, so the
        // two always agree.
        mLiveSessionViewModel.setScalingTypeName(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
        binding2?.surfaceViewRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    }

    fun showMessageOnUiThread(message: String) {
        // This can be called off the main thread, so the error is always shown on the UI thread.
        runOnUiThread {
            showNetworkError(this, message)
        }
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // A new DefaultMediaSourceFactory is built on every call, using getDataSourceFactory().
        return DefaultMediaSourceFactory(getDataSourceFactory()).createMediaSource(mediaItem)
    }

    /**
     * The disconnecting progress is shown before either end path starts. HMS sessions end through
     * endHmsSession. Other sessions wait for onEndLiveSessionResponse.
     */
    fun endLiveSession() {
        AppLogger.logDebug("@@LiveSessionActivity", "endLiveSession: ")
        showDisconnectingProgress()
        if (mLiveSessionViewModel.isHmsSession()) {
            mLiveSessionViewModel.endHmsSession(
                EndSessionRequest(
                    classParams.getEntityName(),
                    sessionId2
                )
            )
        } else {
            mLiveSessionViewModel.getEndLiveClassResponse().i(this) { response ->
                onEndLiveSessionResponse(response)
            }
            mLiveSessionViewModel.endLiveClass(
                sessionId2,
                null, isAgora
            )
        }
    }

    fun initSession() {
        AppLogger.logDebug("@@LiveSessionActivity", "initSession: ")
        // When sessionId2 is still -1, no join, fetch or create is started.
        if (sessionId2 != -1) {
            // The session name is the title, then a space, then the current time formatted with
            // DATE_FORMAT.
            val sessionName =
                sessionTitle + " " + CommonUtils.formatTimestamp(Calendar.getInstance().timeInMillis, DateUtils2.DATE_FORMAT)
            // After a no-internet state, the existing session is reconnected instead of a new one
            // being joined or created.
            if (isNoInternetShown) {
                mLiveSessionViewModel.reconnectSession()
                return
            }

            if (mLiveSessionViewModel.isHmsSession()) {
                if (isTutor) {
                    if (classParams.getRejoin()) {
                        // Observers are attached before each request goes out, so the response
                        // goes to the matching handler.
                        mLiveSessionViewModel.getExistingSessionV3Response().i(this) { sessionImap ->
                            onExistingSessionV3(sessionImap)
                        }
                        mLiveSessionViewModel.fetchExistingSessionV3(
                            classParams.getEntityType(),
                            sessionId2, currentIndex
                        )
                    } else {
                        joinHmsSession()
                    }
                } else {
                   joinHmsSession()
                }
            } else {
                if (isTutor) {
                    mLiveSessionViewModel.getExistingSessionResponse().i(this) { sessionImap ->
                        onExistingSession(sessionImap)
                    }
                    mLiveSessionViewModel.fetchExistingSession(
                        sessionId2, isAgora
                    )
                } else {
                    mLiveSessionViewModel.getExistingSessionResponse().i(this) { sessionImap ->
                        onSessionFetched(sessionImap)
                    }
                    mLiveSessionViewModel.createSession(
                        sessionId2,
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

    fun setFullScreenView() {
        AppLogger.logDebug("@@LiveSessionActivity", "setFullScreenView: ")
        binding2?.sidePanel?.let {
            ViewUtils.hide(it)
        }

        updateScreenMode()
        binding2?.layoutPlayerControls?.ivFullScreen?.setImageDrawable(z0.h_2.e(resources, R.drawable.ic_new_minimize, null))
        binding2?.layoutPlayerControls?.root?.let {
            ViewUtils.hide(it)
        }

        binding2?.videoContainer?.let { imageView ->
            (imageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                startToStart = binding2?.parentLayout?.id!!
                endToEnd = binding2?.parentLayout?.id!!
                topToTop = binding2?.parentLayout?.id!!
                bottomToBottom = binding2?.parentLayout?.id!!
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
        // Resource 0 clears the rounded-corner drawable before the plain black color is set.
        binding2?.videoContainer?.setBackgroundResource(0)
        binding2?.videoContainer?.setBackgroundColor(resources.getColor(R.color.black))
    }
}
