package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.ServiceConnection
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.c_2
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.media3.common.v0_2
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.newLive.NewProgressTimerFragment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.utils.dialogs.NewCommonMessageDialog
import databinding.LiveSessionBinding
import events.LiveEndedEvent
import extensions.makeGone
import extensions.makeVisible
import hms.HmsSdkHolder
import listeners.ConfirmDialogListener
import live.hms.video.sdk.HMSUpdateListener
import logging.AppLogger
import ox.a_2
import requests.EndLiveRequest
import session.SessionManager
import viewmodel.LiveSessionViewModel
import y0.b_2
import z0.h_2

class LiveSessionActivity : BaseActivity(), v0_2.d_2, MediaSource.Factory,
    HMSUpdateListener, View.OnClickListener {

    var isActive: Boolean = false

    private var userTypeString: String? = null

    // ExoPlayer
    private lateinit var simpleExoplayer: ExoPlayer
    var elapsedMillis = 0L;

    private var isChatEnabled: Boolean = false

    var batchName = ""
    var questionID: String? = null

    private lateinit var qualityTextView: TextView
    private var trackSelector: DefaultTrackSelector? = null

    var isPollActive = false
    private var isFabOpen = false

    private var bitratePopupMenu: a_2? = null

    private var isMute = false
    private var layoutContainer: LinearLayout? = null

    private var isTutor = false

    private var alertDialog: c_2? = null
    private var dialogTwo: c_2? = null
    private var dialogThree: c_2? = null
    private var dialogFour: c_2? = null

    // UI components
    private var binding2: LiveSessionBinding? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isServiceBound = false
    var serviceConnection: ServiceConnection? = null

    private var isPaused = false

    private var progressTimerFragment: NewProgressTimerFragment? = null
    private var isHandRaised: Boolean = false

    var isFullScreen2 = false
    private var sessionId2 = -1

    private var layoutMode = 1

    private var chatInput = ""

    fun showExitDialog() {
        analyticsHelper("batch_live_class_end_click", batchName, chatInput);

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

                    // The observer is registered before the end request goes out below, so the end
                    // response is handled by this block.
                    mLiveSessionViewModel.getEndSessionResponse().observe(this@LiveSessionActivity) { res ->

                        if (!mLiveSessionViewModel.isSessionEnded() && SessionManager.getInstance().isJoined()) {
                            if (mLiveSessionViewModel.isInCall()) {
                                if (getUserType() == 0) {
                                    SessionManager.getInstance().leaveRoom()
                                } else {
                                    SessionManager.getInstance().endRoom();
                                }
                            }
                        }
                        // Only a presenter in a broadcast marks the shared session as ended.
                        if (mLiveSessionViewModel.isBroadcast() && isPresenter()) {
                            SessionManager.getInstance().setSessionEnded(true)
                        }
                        dialog.dismiss();
                        AppLogger.d("@@LiveSessionActivity", "insides endSessionResponse.observe tutor end: ")
                        (application as ValmeraApplication).getBus().send(LiveEndedEvent(getSessionEndFlag()))
                        val sharedDialogData: AppSharingData? = res?.getData()?.getShareabilityDialog()
                        // A share dialog is posted only when the response carries one; a null
                        // response or missing data skips it.
                        sharedDialogData?.let { (application as ValmeraApplication).getBus().send(it) }

                        finishWithDelay(500L)
                    }
                    // Course lives end with the entity name and current index; other classes send
                    // the index and poll status instead.
                    if (mLiveSessionViewModel.isCourseLive()) {
                        mLiveSessionViewModel.endCourseLive(EndLiveRequest(getDeepLinkParams().getEntityName(), getCurrentIndex()));
                    } else {
                        mLiveSessionViewModel.endLiveClass(getCurrentIndex(), null, getPollStatus());
                    }
                    // The dialog closes as soon as the request is sent; the observer dismisses it
                    // again once the response arrives.
                    dialog.dismiss()
                }

                override fun onNegativeClick() {
                    // Cancelling quits the dialog and also turns seeking off.
                    setSeekEnabled(false)
                    dialog.dismiss()
                }
            });
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    fun setStatusText(text: String) {
        binding2?.layoutVideoOff?.tvVideoOffMessage?.text = text
    }

    fun dismissProgressTimerFragment() {
        AppLogger.d(
            "@@LiveSessionActivity",
            "dismissNewDialogFragment: "
        )
        progressTimerFragment?.dismiss()
    }

    fun goToLive() {
        // A paused player is resumed first and the flag flipped. Either way playback then jumps to
        // the end of the stream.
        if (isPaused) {
            binding2?.layoutControls?.ivPlayPause?.setImageDrawable(b_2.f(this, R.drawable.ic_pause_new))
            simpleExoplayer.play()
            isPaused = !isPaused
        }
        // Seeking to the current duration moves to the latest available position, the live edge.
        simpleExoplayer.seekTo(simpleExoplayer.duration)
        updatePlayerProgress()
        refreshLiveProgress()
    }

    fun updateControlsVisibility() {
        if (!isTutor) {
            // Only non-tutor, non-host viewers of a live session can take the early return below;
            // every other path refreshes the audio-only view.
            if (!mLiveSessionViewModel.isHostUser(dataManager.getUserId().toString()) && mLiveSessionViewModel.isLiveSession()) {
                val isPlayerViewVisible = binding2?.layoutStage?.isVisible ?: false
                if (isPlayerViewVisible) {
                    // Audio-only sessions keep the audio indicator on screen
                    if (isAudioOnly() || mLiveSessionViewModel.isAudioOnlyClass()) {
                        binding2?.ivAudioOnly?.makeVisible()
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

    fun setPlaybackState(b: Boolean) {
        // Only a tutor changes the icon, status text, placeholder and SDK video state; the
        // video-off badge below is updated for every user.
        if (isTutor) {
            if (b) {
                binding2?.layoutControls?.ivVideo?.setImageDrawable(
                    h_2.e(
                        resources,
                        R.drawable.ic_new_video,
                        theme
                    )
                )
                showToastWithIcon(getString(R.string.video_resumed), R.drawable.ic_new_video_on);
                binding2?.layoutVideoOff?.root?.makeGone()
            } else {
                binding2?.layoutControls?.ivVideo?.setImageDrawable(
                    h_2.e(
                        resources,
                        R.drawable.ic_new_video_of,
                        theme
                    )
                )
                showToastWithIcon(getString(R.string.video_paused), R.drawable.ic_new_video_off);
            }
            setStatusText(getTurnedOffMessage(b, true));
            setPlaceholderVisible(!b);

            // The SDK video track follows the same flag as the UI, so both stay in step.
            HmsSdkHolder.setVideoEnabled(b)
        }
        if (b) binding2?.ivVideoOff?.makeGone()
        else binding2?.ivVideoOff?.makeVisible()
    }

    /**
     * Can be called from any thread; the snackbar is always dismissed on the UI thread.
     */
    fun postToMainThread() {
        runOnUiThread { dismissSnackbar() }
    }

    fun hideCaption(hide: Boolean) {
        if (hide) binding2?.layoutControls?.tvCaption?.makeGone()
        else binding2?.layoutControls?.tvCaption?.makeVisible()
    }

    /**
     * Touch events are handed to a gesture detector, so performClick is never called on the
     * gesture area.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setClickListeners() {

        AppLogger.d(
            "@@LiveSessionActivity",
            "setClickListeners: "
        )
        binding2?.tvChat?.setOnClickListener(this)
        binding2?.tvPoll?.setOnClickListener(this)
        binding2?.tvQuiz?.setOnClickListener(this)
        binding2?.tvPeople?.setOnClickListener(this)
        binding2?.ivBack?.setOnClickListener(this)
        binding2?.tvDoubts?.setOnClickListener(this)
        binding2?.layoutControls?.ivMic?.setOnClickListener(this)
        binding2?.layoutControls?.tvMic?.setOnClickListener(this)
        binding2?.ivMore?.setOnClickListener(this)
        binding2?.tvHandRaise?.setOnClickListener(this)
        binding2?.layoutControls?.ivRaiseHand?.setOnClickListener(this)
        binding2?.layoutControls?.tvRaiseHand?.setOnClickListener(this)
        binding2?.layoutControls?.tvParticipants?.setOnClickListener(this)
        binding2?.layoutControls?.ivScreenShare?.setOnClickListener(this)
        binding2?.layoutControls?.tvCaption?.setOnClickListener(this)
        binding2?.layoutControls?.ivChat?.setOnClickListener(this)
        binding2?.layoutControls?.tvChat?.setOnClickListener(this)
        binding2?.layoutControls?.ivVideo?.setOnClickListener(this)
        binding2?.layoutControls?.ivPoll?.setOnClickListener(this)
        binding2?.layoutControls?.tvPoll?.setOnClickListener(this)
        binding2?.layoutControls?.ivQuiz?.setOnClickListener(this)
        binding2?.layoutControls?.ivSettings?.setOnClickListener(this)
        binding2?.ivAudioOnly?.setOnClickListener(this)
        binding2?.tvSettings?.setOnClickListener(this)
        binding2?.layoutControls?.ivFullScreen?.setOnClickListener(this)
        binding2?.layoutPopup?.ivPopupClose?.setOnClickListener(this)
        binding2?.layoutPopup?.tvPopupTitle?.setOnClickListener(this)
        binding2?.layoutPopup?.tvPopupAction?.setOnClickListener(this)
        binding2?.layoutControls?.ivRotate?.setOnClickListener(this)
        binding2?.layoutPopup?.tvPopupSecondaryAction?.setOnClickListener(this)
        binding2?.tvEndClass?.setOnClickListener(this)
        // A tap on the popup background goes to onCloseClick, not the shared click handler.
        binding2?.layoutPopup?.root?.setOnClickListener {
            onCloseClick(it)
        }

        binding2?.layoutControls?.apply {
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

                    // Double tap acts only when both the side panel and the stage are hidden, but
                    // the event is consumed either way.
                    var go = binding2?.layoutSidePanel?.isGone == true
                    go = go && binding2?.layoutStage?.isGone == true
                    if (go)
                        handleDoubleTap()
                    return true
                }

                override fun onSingleTapUp(event: MotionEvent): Boolean {
                    AppLogger.d(
                        "@@LiveSessionActivity",
                        "onSingleTapUp: "
                    )
                    // A single tap clears session overlays and closes the keyboard, then falls
                    // back to the default result.
                    clearSessionUi()
                    hideKeyboard()
                    return super.onSingleTapUp(event)
                }
            }

        val gestureDetector = GestureDetector(this, gesturedetectorListener)

        // The detector's result decides whether the touch is consumed.
        binding2?.layoutGestureArea?.setOnTouchListener { v: View ,me: MotionEvent ->
            gestureDetector.onTouchEvent(me)
        }
    }
}
