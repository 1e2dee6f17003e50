package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.hardware.Camera
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.antmedia.ui.session.fragments.PollsFragment
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.base.BaseActivity
import events.ParticipantsUpdatedEvent
import hms.HmsSdkHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import logging.AppLogger
import me.toptas.fancyshowcase.FancyShowCaseView
import model.HandRaiseStatus
import session.SessionManager
import tw.c1_2
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory,
    HMSUpdateListener, View.OnClickListener {

    private var sessionId: String? = null
    private var entityType: String? = null

    var hlsUrl2: String? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private lateinit var mConnection: ServiceConnection
    private var isServiceBound = false
    private var isReconnecting = false
    private var createdPoll: CreatedPollData? = null
    private var bitratePopupMenu: ox.a_2? = null
    private var containerLayout: LinearLayout? = null
    private var startTimeMillis: Long = 0
    private var isInitialized = false
    private var isStarted = false
    private var isLoaded = false

    private var participantRole: Int = 1
    private var cameraFacingIndex = -1
    private var pollResults = ArrayList<PollResultData>()
    private var isFirstLoad = true
    /**
     * One PollsFragment is created on first access and then shared through pollsFragment.
     */
    private val internalHelper by lazy { PollsFragment() }

    private fun handleJoinHmsResponse(response: JoinHmsSessionResponseV3) {
        hlsUrl2 = response.data.hms.hlsUrl
        AppLogger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl2")

        runDelayed({
            if (isTutor()) {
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
        mLiveSessionViewModel.setRejoinDelay(response.data.hms.rejoinDelay)
        mLiveSessionViewModel.setSessionTitle(response.data.title)
        entityType = response.data.entityType
        if (response.data.hms.screenMirroring) {
            mLiveSessionViewModel.setScreenMirroringMode(1)
        }
        mLiveSessionViewModel.setEchoCancellation(response.data.hms.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(response.data.hms.doubleStudentCount)
        updateLiveTimer()
        mLiveSessionViewModel.setHideStudentCount(response.data.hms.hideStudentCount)
        setCaptionVisible(response.data.hms.hideStudentCount)

        val isHybridSession = response.data.hms.hybridSession
        mLiveSessionViewModel.setHybridSession(isHybridSession)

        // Hybrid sessions run without zero lag and without hand raise
        if (isHybridSession) {
            // A hybrid session overrides the server's zeroLag and allowHandraise values with
            // false.
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(response.data.hms.zeroLag)
            val allowHandraise = response.data.hms.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(allowHandraise)
            // Hand raise enable and visibility follow the server flag only while sessionId is "0".
            // The tutor rejoin path sets it to "1", so responses after that rejoin leave those two
            // states as they are.
            if (sessionId == "0") {
                mLiveSessionViewModel.setHandRaiseEnabled(allowHandraise)
                mLiveSessionViewModel.setHandRaiseVisible(allowHandraise)
            }

        }

        // A deferred join connects here only while reconnecting; otherwise the room is joined
        // right away. Either way the in-progress flag below is cleared and the observers are set
        // up.
        if (mLiveSessionViewModel.isJoinDeferred()) {
            if (isReconnecting) {
                joinHmsRoom(response.data.hms.token)
            }
        } else {
            joinHmsRoom(response.data.hms.token)
        }
        mLiveSessionViewModel.setJoinInProgress(false)
        initHmsObservers()
        resetRaisedHandIcon()


        // Metadata is handled 2000 ms later rather than inline with the rest of the response.
        runDelayed({
            handleSessionMetaData(response.data.metadata)
        }, 2000)
    }



    private fun stopScreenCapture() {
        AppLogger.d("@@LiveSessionActivity", "stopService: ")
        // Unbinding a connection that is not bound throws IllegalArgumentException, so unbind only
        // while the flag is set.
        if (isServiceBound) {
            unbindService(mConnection)
        }

        val serviceIntent = Intent(this, ScreenCaptureService::class.java)
        serviceIntent.action = "STOP"
        stopService(serviceIntent)
        isServiceBound =
            false // Reset the flag since no activity is bound to the service anymore
    }


    fun onPeerJoined(
        peerRole: Int,
        peer: HMSPeer
    ) {
        val previousPeer =
            SessionManager.getInstance().participants
        // Entries are matched on hmsUniqueID against the new peer's customerUserID. The old entry
        // is removed before the new one is added, so one user never has two entries.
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
                // If the replaced entry had an accepted hand raise, the accepted flag is cleared
                // so it does not carry over to the rejoined peer.
                if (peers.studentMetaData?.handraiseStatus == HandRaiseState.HR_ACC.name) {
                    mLiveSessionViewModel.setHandRaiseAccepted(false)
                }
            }


        }
        // The peer is always added, whether or not a duplicate was removed. The tutor flag is true
        // only when the role name is exactly "tutor".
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

    val pollsFragment: PollsFragment
        get() = internalHelper

    fun onPollOptionSelected(data: OptionData) {
        // An answer is submitted only before the poll time is over. If no poll has been created,
        // nothing happens.
        if (!mLiveSessionViewModel.isPollTimeOver()) {
            createdPoll?.let {
                submitPollAnswer(it, data)
            }
        } else {
            showToast(R.string.time_over_poll)
        }
    }

    fun updatePollResults(hms: PollResultDataHMS) {
        // The list is reused, so old results are cleared before each refill. Each option's percent
        // is stored as a Float, for example 40 becomes 40.0f.
        if (pollResults.size > 0) {
            pollResults.clear()
        }
        var percentageValue: Float
        hms.options.forEach { option ->
            percentageValue = option.percent.toFloat()
            pollResults.add(PollResultData(option.index, percentageValue, option.selection))
        }
        showPollResults(pollResults)
    }

    /**
     * cameraFacingIndex holds a Camera.CameraInfo facing constant. At its initial value of -1
     * neither branch runs. updateCameraOption(false) is called only when the SDK's current facing
     * matches the stored index.
     */
    private fun checkCameraFacing() {
        if(cameraFacingIndex == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name == HMSVideoTrackSettings.CameraFacing.FRONT.name) {
                updateCameraOption(false)
            }
        }else if(cameraFacingIndex == Camera.CameraInfo.CAMERA_FACING_BACK){
            if (HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name == HMSVideoTrackSettings.CameraFacing.BACK.name) {
                updateCameraOption(false)
            }
        }
    }

    fun showFancyShowCase(
        view: View?, text: String?,
        dismissOnTargetTouch: rx.e_2,
        focusShape: rx.b_2,
        listener: me.toptas.fancyshowcase.a_2?
    ) {
        if (view != null) {

            // With a view, the showcase targets it and gets the listener. Without one, there is no
            // target and no listener, and b receives false.
            bitratePopupMenu?.b(
                FancyShowCaseView.a_2(this@LiveSessionActivity)
                    .c(R.layout.fancyshowcase_template, dismissOnTargetTouch)
                    .j(view)
                    .l(text)
                    .k(listener)
                    .g(true)
                    .b(true)
                    .e(focusShape)
                    .d()
                    .h(resources.getColor(R.color.colorPrimary))
                    .i(5)
                    .f(false)
                    .a()
            )
        } else {

            bitratePopupMenu?.b(
                FancyShowCaseView.a_2(this@LiveSessionActivity)
                    .c(R.layout.fancyshowcase_template, dismissOnTargetTouch)
                    .l(text)
                    .g(true)
                    .b(false)
                    .e(focusShape)
                    .d()
                    .h(resources.getColor(R.color.colorPrimary))
                    .i(5)
                    .f(false)
                    .a()
            )
        }
    }


    /**
     * Reads a resource stored as a complex value and returns its numeric part, following
     * references. The unit is not applied.
     */
    private fun getFloatResource(resources: Resources, id: Int): Float{
        val resValue = TypedValue()
        resources.getValue(id, resValue, true)

        return TypedValue.complexToFloat(resValue.data)
    }

    private fun initiateSession() {
        AppLogger.d("@@LiveSessionActivity", "initiateSession: ")
        showHmsStatus(getString(R.string.Initiating_the_live_session))
        // Only the first call starts the session. Every later call is treated as a reconnect.
        if (isFirstLoad) {
            startLiveSession()
            isFirstLoad = false
        } else {
            if (!isReconnecting) {

                // After a short wait, resend a pending poll answer and check the tutor's connection
                CoroutineScope(c1_2.a()).launch {
                    delay(3000)
                    if (isPollAnswerPending && !isPollAnswerSubmitted) {
                        createdPoll?.let { poll ->
                            selectedOption?.let { option ->
                                submitPollAnswer(poll, option)
                            }
                        }
                    } else {
                        selectedOption = null
                    }
                    val network = mLiveSessionViewModel.isTutorOnline()
                    if (!network) {
                        val message =
                            getString(R.string.network_issue_tutor_end_error)
                        showErrorMessage(message)
                    } else {
                        updateConnectionStatus()
                    }
                }
                showConnectedToastMessage(getString(R.string.connected))

                hideStudentLoaders()
                refreshOnUiThread()
            }
            // After a reconnect, a tutor rejoins the room when required. A student resumes
            // playback and rejoins unless the session has ended.
            runDelayed({
                if (isTutor()) {
                    if (shouldRejoinSession()) {
                        AppLogger.d("@@LiveSessionActivity", "observeInternetConnection: rejoining hms session")
                        sessionId = "1"
                        rejoinSession()
                    }
                } else {
                    if (shouldResumePlayback()) {
                        // simpleExoplayer is lateinit. Reading it before assignment throws
                        // UninitializedPropertyAccessException, so it is checked first.
                        if (::simpleExoplayer.isInitialized) {
                            simpleExoplayer.setPlayWhenReady(true)
                            setPlaybackPaused(false)
                        }
                        if (!mLiveSessionViewModel.isSessionEnded()) {
                            rejoinSession()
                        }
                    }
                }
                updateConnectionStatus()
            }, 0)
        }
    }

    fun onPublishStarted(streamKey: String?) {
        AppLogger.d("@@LiveSessionActivity", "onPublishStarted: ")

        // On a first publish, the local user is inserted at index 0 of the participant list and
        // listeners are notified. On a republish, only the stream key is handled, on the UI
        // thread.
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
                getDataManager().getUserUniqueId(),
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
        CoroutineScope(c1_2.a()).launch {
            if (shouldRejoinSession()) {
                restartHmsSession()
            } else {
                // Only the tutor waits, and only for rejoinDelayMillis when reported offline.
                if (getDataManager().getCurrentUserId() == tutorUserId.toString()) {
                    if (!mLiveSessionViewModel.isTutorOnline()) {
                        delay(rejoinDelayMillis)
                    }
                }
            }
        }
    }

}
