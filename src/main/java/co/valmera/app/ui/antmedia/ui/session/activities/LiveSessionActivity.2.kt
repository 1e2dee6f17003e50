package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionV3ResponseModel
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import databinding.LiveSessionBinding
import dialogs.ConfirmDialog
import events.LiveClassEndedEvent
import live.hms.video.sdk.HMSUpdateListener
import logging.AppLogger
import utils.ViewUtils
import utils.ViewUtils.hide
import utils.ViewUtils.show
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(),
    Player.Listener, MediaSource.Factory, HMSUpdateListener,
    View.OnClickListener {


    var isSessionStarted: Boolean = false
    var isObservingHandRaiseData = false
    var isChatEnabled: Boolean = false
    var binding: ConfirmDialog? = null
    var snackbar: Snackbar? = null
    var sessionId: String? = null
    var isPermissionCheckPending = false
    var isNoInternetShown = false
    var isPollActive: Boolean = false
    var isPaused = false
    var isTutor: Boolean = false
    var cta2TextView: TextView? = null
    var createdPoll: CreatedPollData? = null
    var isLandscape = false
    var alertDialog2: AlertDialog? = null
    var dialogFour: AlertDialog? = null
    var binding2: LiveSessionBinding? = null
    var reconnectDialog: AlertDialog? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isAudioOnly: Boolean = false
    var isMicOn: Boolean = false
    /**
     * -1 until a session id is assigned.
     */
    var sessionId2: Int = -1
    var isPlaying = false
    var hidePending: Boolean = false
    var isHandRaised: Boolean = false
    var floatingContainer: Boolean = false
    var isFullScreen2: Boolean = false
    var defaultStreamUrl = ""
    var endClassFlag: Boolean? = false
    var isAgora: Int? = -1
    var sessionTitle = ""
    var cameraFacingIndex = -1
    var pollResults: ArrayList<PollResultData> = ArrayList()

    

    companion object {

        // Writes isLandscape.
        fun setPollOpen(activity: LiveSessionActivity, value: Boolean) {
            activity.isLandscape = value
        }

        fun updateHandRaiseState(activity: LiveSessionActivity, value: Boolean) {
            activity.hideStreamViews(value)
        }

        // Writes cameraFacingIndex, which starts at -1.
        fun setPollOptionIndex(activity: LiveSessionActivity, value: Int) {
            activity.cameraFacingIndex = value
        }

        fun onPollStarted(isStarted: Boolean, activity: LiveSessionActivity) {
            if (isStarted) {
                // Results are cleared whenever a start is reported, even when createdPoll is null
                // and nothing else runs.
                activity.pollResults = arrayListOf()
                // The timer, option enabling and the view model's startPoll run only when a poll
                // has been created.
                activity.createdPoll?.let {
                    val duration = it.duration
                    // The poll duration is in seconds and the timer takes milliseconds; a null
                    // duration counts as 60, so a 30-second poll gives 30000 and a missing one
                    // gives 60000.
                    activity.startCountDownTimer((duration ?: 60) * 1000L)
                    activity.getPollsFragment().setOptionsEnabled(true)
                    activity.mLiveSessionViewModel.startPoll(
                        activity.createdPoll,
                        true
                    )
                }
            }
        }

        fun hideStatusLayout(activity: LiveSessionActivity) {
            activity.binding2?.statusLayout?.visibility = View.GONE
            activity.dismissProgressTimerFragment()
        }

        fun onControlClicked(index: Int, activity: LiveSessionActivity, view: View) {
            // Index 0 joins, 1 starts and 2 ends the session; any other index does nothing.
            when (index) {
                1 -> activity.startSession()
                0 -> activity.joinHmsSession()
                2 -> activity.endLiveSession()
            }
        }

        // Writes isMicOn.
        fun setRetryPending(activity: LiveSessionActivity, value: Boolean) {
            activity.isMicOn = value
        }

        // Writes isAudioOnly.
        fun setVideoPaused(activity: LiveSessionActivity, value: Boolean) {
            activity.isAudioOnly = value
        }

        fun refreshSessionUi(activity: LiveSessionActivity) {
            activity.observeChatCount()
            activity.observeError()
            activity.observeParticipantCount()
            activity.subscribeToUpdates()
            activity.observePolls()
            activity.observeHandRaise()
        }

        fun onEndLiveSessionResponse(
            activity: LiveSessionActivity,
            model: EndLiveClassResponseModel
        ) {
            // The confirm dialog, alert and progress dialog are dismissed before the end events go
            // out and cleanup starts.
            activity.binding?.dismiss()
            activity.alertDialog2?.dismiss()
            activity.progressDialog?.dismiss()
            AppLogger.d("@@LiveSessionActivity", "insides endLiveSession tutor end: ")
            (activity.application as ValmeraApplication).getRxBus()
                .send(LiveClassEndedEvent(activity.endClassFlag))
            // The shareability dialog event is sent only when the response carries one.
            model.data?.shareabilityDialog?.let { it1 ->
                (activity.application as ValmeraApplication).getRxBus().send(it1)
            }
            activity.performCleanUp2(500)
        }

        fun updateLiveTimer(activity: LiveSessionActivity) {
            activity.initExoPlayer()
        }

        fun refreshVideoView(activity: LiveSessionActivity) {
            activity.hideVideoBottomTopViews()
        }

        fun stopPollTimer(activity: LiveSessionActivity) {
            activity.hideMicStatus()
        }

        // Returns floatingContainer.
        fun isSessionLive(activity: LiveSessionActivity) = activity.floatingContainer

        fun onInternetStatusChanged(activity: LiveSessionActivity, isConnected: Boolean) {
            val status =
                activity.mLiveSessionViewModel.getInternetConnectionState()
            // Availability comes from the view model's stored connection state, not from the
            // isConnected argument, so the two can disagree.
            activity.mLiveSessionViewModel.setInternetAvailable(status?.isConnected == true)

            // Regaining the connection does nothing beyond the availability update above.
            if (!isConnected) {
                activity.runDelayed({
                    showSnackbar(
                        activity, activity.getString(R.string.no_internet_error)
                    )
                }, 0)
                // Tutors get the no-internet state; students only get isMicOn set to true.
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
            // Writes hidePending.
            activity.hidePending = value
        }

        // Returns isAgora, which starts at -1 and may be null.
        fun getPollStatus(activity: LiveSessionActivity) = activity.isAgora

        fun setSnackbar(activity: LiveSessionActivity, snackbar: Snackbar?) {
            activity.snackbar = snackbar
        }

        fun setHandRaised(activity: LiveSessionActivity, value: Boolean) {
            activity.isHandRaised = value
        }

        fun onLiveStatusChanged(activity: LiveSessionActivity, value: Boolean) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveDataEvents: ")
            activity.handleOrientationChanges(value)
        }

        fun onHandRaiseClickedChanged(activity: LiveSessionActivity, isClicked: Boolean) {
            AppLogger.d("@@LiveSessionActivity", "observeLiveDataEvents: isActivityHandRaiseClicked: $isClicked")
            activity.handleRaiseHand(isClicked)
        }

        fun onInternetFlowChanged(activity: LiveSessionActivity, value: Boolean?) {
            // A null value is ignored. True sets state 7 and shows dialogFour; false sets state 8
            // without dismissing it.
            value?.let {
                if (it) {
                    activity.updateDialogState(7, "observeInternetFlowNotWorkingDialog")
                    activity.dialogFour?.show()
                } else {
                    activity.updateDialogState(8, "observeInternetFlowNotWorkingDialog")
                }
            }
        }

        fun showNetworkError(activity: LiveSessionActivity, message: String) {
            activity.binding2?.networkErrorLayout?.root?.show()
            activity.binding2?.networkErrorLayout?.networkErrorText?.text = message
            activity.binding2?.networkErrorLayout?.networkErrorIcon?.let {
                Glide.with(activity).load(R.drawable.ic_network_failed_loading).into(it)
            }
            // When the go-live tag applies, it replaces the live tag at half opacity.
            if (activity.mLiveSessionViewModel.shouldShowGoLiveTag()) {
                activity.binding2?.playerControls?.let {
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
            // Stores the given value as is, so a stop reported with true leaves isPollActive true.
            activity.isPollActive = value
        }


        fun onLowNetworkChanged(activity: LiveSessionActivity, value: Boolean?) {
            // The status text shows only while the polls fragment is hidden; in every other case
            // the controls are restored.
            if (ViewUtils.isTrue(value) && !activity.getPollsFragment().isVisible) {
                activity.binding2?.statusText?.show()
                activity.hideLiveControls()
            } else {
                activity.binding2?.statusText?.hide()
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
            // Writes isPermissionCheckPending.
            activity.isPermissionCheckPending = value
        }

        fun onCloseClicked(activity: LiveSessionActivity, view: View) {
            activity.finish()
        }

        fun onExistingSession(
            activity: LiveSessionActivity,
            model: GetExistingSessionResponseModel
        ) {
            // The existing data is applied before joining.
            activity.applyExistingData(model.existingData)
            activity.joinHmsSession()
        }

        fun setChatEnabled(activity: LiveSessionActivity, value: Boolean) {
            activity.isChatEnabled = value
        }

        fun showLiveState(activity: LiveSessionActivity) {
            activity.initWebRtc()
        }

        fun onSessionFetched(
            activity: LiveSessionActivity, model: GetExistingSessionResponseModel
        ) {
            // The title load runs on the UI thread and also joins the session, so
            // setParticipantViews below may run before it.
            activity.runOnUiThread {
                loadSessionTitle(activity)
            }
            activity.setParticipantViews()
        }

        fun loadSessionTitle(activity: LiveSessionActivity) {
            activity.sessionTitle = activity.mLiveSessionViewModel.getSessionTitle()
            activity.binding2?.playerControls?.tvTitle?.text =
                activity.mLiveSessionViewModel.getSessionTitle()
            activity.mLiveSessionViewModel.refreshSessionData()
            // Loading the title therefore always triggers a join.
            activity.joinHmsSession()
        }

        fun hideNetworkError(activity: LiveSessionActivity) = activity.initSurfaceView()

        fun onExistingSessionV3(
            activity: LiveSessionActivity,
            model: GetExistingSessionV3ResponseModel
        ) {
            activity.applyExistingDataV3(model.existingData)
            activity.joinHmsSession()
        }

        fun onMetaDataUpdated(activity: LiveSessionActivity, values: HMSMetaDataValues) {
            // Only tutors apply and store the metadata locally; every role passes it to
            // updateMetaData.
            if (activity.isTutor) {
                activity.handleMetaDataUpdate(values)
                activity.mLiveSessionViewModel.storeMetaData(values)
            }
            activity.mLiveSessionViewModel.updateMetaData(values)
        }

        fun onMetaDataChanged(activity: LiveSessionActivity, values: HMSMetaDataValues) {
            // This applies the metadata for any role and does not store or forward it.
            activity.handleMetaDataUpdate(values)
        }
    }
}
