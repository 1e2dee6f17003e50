package co.valmera.app.ui.antmedia.ui.session.activities

import android.media.MediaPlayer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.v0_2
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import hms.HmsSdkHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import logging.AppLogger
import manager.SessionManager
import utils.ViewUtils
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(),
    MediaSource.Factory,
    HMSUpdateListener,
    v0_2.d_2, View.OnClickListener {

    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isStarted = false
    var currentPosition = -1
    var isPaused = false
    var isShown = false
    var tvMessage: TextView? = null
    var llContainer: LinearLayout? = null
    var delayMillis = 7000L
    var isTutor = false
    var lastMessage = ""

    /**
     * Reacts to peer events from the HMS room. The roles "student", "studenthandraise" and
     * "studentwebrtc" count as students (type 1); every other role counts as type 0. On join and
     * leave, peers without a customerUserID are ignored.
     */
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: type : " + type.name + "; name: " + peer.name + "; role: " + peer.hmsRole.name)
        val customerUserId = peer.customerUserID
        val str = "student"
        var studentType = 0
        when (type) {
            HMSPeerUpdate.PEER_JOINED -> {
                if (ViewUtils.isNotNull(customerUserId)) {
                    if (peer.hmsRole.name == str || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc"
                    ) {
                        studentType = 1
                    }
                    refreshOnUiThread()
                    // A type-0 peer joining while the local user is a student means the host side
                    // is back. The toast and the state reset happen only if the session is still
                    // live, and they run on the main dispatcher.
                    if (studentType == 0 && !isTutor) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            if (mLiveSessionViewModel.isSessionLive()) {
                                showStatusToast(
                                    getString(R.string.connected)
                                )
                                resetSessionState()
                            }
                        }
                    }
                    // Tutors track only students who join. Students track every peer who joins.
                    if ((isTutor && studentType == 1) || (!isTutor)) {
                        onPeerJoined(studentType, peer)
                    }
                    if (studentType == 0 && !isTutor) {
                        if (ViewUtils.isNotEmpty(peer.metadata)) {
                            AppLogger.d(
                                "@@LiveSessionActivity",
                                "onPeerUpdate: PEER_JOINED: tutor; meta: " + peer.metadata
                            )
                            // Tutor metadata is not applied while screen share is on, so the
                            // screen-share layout stays in place.
                            if (!mLiveSessionViewModel.isScreenShareOn()) {
                                checkTutorMetaData(peer.metadata)
                                updateStudentRaiseHandStatus(peer.metadata)
                            }
                        }
                    }
                }
            }
            HMSPeerUpdate.PEER_LEFT -> {
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: " + peer.name + "; cid: " + peer.customerUserID + "; pid: " + peer.peerID)
                if (ViewUtils.isNotNull(customerUserId)) {
                    var userTypeEvent = 0
                    if (peer.hmsRole.name == str || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") {
                        userTypeEvent = 1
                    }
                    var pid = peer.peerID
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: : PEER_LEFT: userTypeEvent: $userTypeEvent")
                    if ((isTutor && userTypeEvent == 1) || !isTutor) {
                        var peerToBeRemoved: RoomParticipants?
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; " + peer.customerUserID + "; " + peer.peerID +";")
                        // The participant is matched by peerID, not by customerUserID. The result
                        // is null if this peer was never added.
                        peerToBeRemoved = SessionManager.getInstance().getParticipants().filter { it.hmsPeer?.peerID == peer.peerID  }.firstOrNull()
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: ${peerToBeRemoved?.name}")
                        // A tutor calls leftSession only for a participant it already knows. A
                        // student calls it even when no match was found.
                        if ((isTutor && peerToBeRemoved != null) || !isTutor) {
                            peerToBeRemoved?.let {peerToBeRemoved ->
                                peerToBeRemoved.studentMetaData?.let {
                                    it.handraiseStatus?.let {
                                        // If the leaving peer held an accepted hand raise, the
                                        // participants fragment's hand-raise flag is cleared
                                        // before the peer is removed.
                                        if (it == HandRaiseState.HR_ACC.name) {
                                            getParticipantsFragment().setHandRaiseActive(false)
                                        }
                                    }
                                }
                            }
                            SessionManager.getInstance().leftSession(
                                Events(peer.customerUserID.toString(), pid, "", 0, false, userTypeEvent, peer.name, "")
                            )
                        }
                    }

                    if (userTypeEvent == 0 && !isTutor) { // tutor left
                        lifecycleScope.launch(Dispatchers.Main) {
                            showSnackbar(getString(R.string.network_issue_tutor_end_error))
                        }
                    }
                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                    if (!isTutor) { // case who is the student
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole.name}")
                        // This checks the exact role "tutor". It is narrower than userTypeEvent ==
                        // 0 above, which matches any non-student role.
                        if (peer.hmsRole.name == "tutor") { // check who left
                            AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                            val role = HmsSdkHolder.getHmsSdk()?.localPeer?.hmsRole?.name
                            // The tutor left during an accepted hand raise. The withdraw status is
                            // sent first, then the local session flag and status fall back to
                            // HR_NONE.
                            if (role == "studenthandraise") { // check if tutor left while handraise session
                                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                                mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_REQ_ACC_WITHDRAW)
                                mLiveSessionViewModel.setInHandRaiseSession(false)
                                mLiveSessionViewModel.setHandRaiseStatus(HandRaiseState.HR_NONE)
                            }
                        }
                    } else {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                        if (peer.hmsRole.name == "studenthandraise") {
                            AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")
                        }
                    }
                }
            }
            HMSPeerUpdate.METADATA_CHANGED -> {
                val metaData = peer.metadata
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED; metaData: $metaData")
                if (isTutor) {
                    // Tutor side: metadata is read as student metadata. If it cannot be read
                    // (null), the event is dropped.
                    val data: HmsStudentMetaData? = pq.d_2().b().j(metaData, HmsStudentMetaData::class.java)
                    if (data != null) {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED: participantsSize: ${SessionManager.getInstance().getParticipants().size}")
                        for (participant in  SessionManager.getInstance().getParticipants()) {
                            // Here participants are matched by hmsUniqueID against customerUserID.
                            // PEER_LEFT uses peerID instead.
                            if (participant.hmsUniqueID == peer.customerUserID) {
                                if (SessionManager.getInstance().getParticipants().size > 0) {
                                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participant.name}; ${data?.handraiseStatus}")
                                    participant.studentMetaData = data

                                    // An accepted student withdrew, so the peer is moved back to
                                    // the student role. getStudentRole() must not return null
                                    // here, because the !! throws if it does.
                                    if (data?.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name) {
                                        val role = mLiveSessionViewModel.getStudentRole()
                                        HmsSdkHolder.getHmsSdk()?.changeRoleOfPeer(peer, role!!, true, object : HMSActionResultListener {
                                                override fun onError(error: HMSException) {
                                                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: participantRoleChangedForWebRTC; error changeRole: ${error}")
                                                }
                                                override fun onSuccess() {
                                                    AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: participantRoleChangedForWebRTC; role change success")
                                                    // The status is cleared only after the role change
                                                    // succeeds. If it fails, the withdraw status stays
                                                    // on the participant.
                                                    participant.studentMetaData?.handraiseStatus = "" // clearing handraise status for this student
                                                }
                                            })

                                    } else if (data?.handraiseStatus == HandRaiseState.HR_REQ.name) {
                                        if (isTutor) {
                                            val message = String.format(getString(R.string.has_sent_hand_raise),peer.name)
                                            showGenericCustomToast(message, R.drawable.ic_new_hand_raise_message)
                                            // The hand-raise icon is shown only when the
                                            // participants fragment is not added.
                                            if (!getParticipantsFragment().isAdded()) {
                                                runDelayed({
                                                    binding?.ivHandRaise?.let { Glide.with(this@LiveSessionActivity).load(R.drawable.ic_new_hand_raise_yellow).into(it) }
                                                    binding?.ivHandRaise?.let { ViewUtils.show(it) }
                                                }, 0)
                                            }

                                            // The sound plays only when hand-raise sound is
                                            // enabled and the app is in the foreground.
                                            if (mLiveSessionViewModel.isHandRaiseSoundEnabled()) {
                                                if (mLiveSessionViewModel.isInForeground()) {
                                                    val mPlayer = MediaPlayer.create(this@LiveSessionActivity, R.raw.hand_raise_notication_sound)
                                                    mPlayer.start()
                                                }
                                            }
                                        }
                                    } else if (data?.handraiseStatus == HandRaiseState.HR_REQ_WITHDRAW.name) {
                                        runDelayed({
                                            binding?.ivHandRaise?.let {  ViewUtils.hide(it) }
                                        }, 0)
                                    }

                                    // The participant is updated after every matched metadata
                                    // change, whatever the status branch.
                                    mLiveSessionViewModel.updateParticipant(participant)
                                }
                            }
                        }
                    }
                } else {
                    // Student side: only metadata from the peer whose role is exactly "tutor" is
                    // used.
                    if (peer.hmsRole.name == "tutor") {
                        val data: HMSMetaData? = pq.d_2().b().j(metaData, HMSMetaData::class.java)

                        // The flags change only on a real transition, so repeated metadata with
                        // the same value shows no extra toast.
                        if (data?.isHandraiseEnable == "HANDRAISE_DISABLED") { // handle free to handraise disable from tutor side
                            if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                                mLiveSessionViewModel.setHandRaiseEnabled(false)
                                mLiveSessionViewModel.setShowHandRaise(false)
                                showGenericCustomToast(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                            }
                        } else if (data?.isHandraiseEnable == "HANDRAISE_ENABLED") {
                            if (!mLiveSessionViewModel.isHandRaiseEnabled()) {
                                mLiveSessionViewModel.setHandRaiseEnabled(true)
                                mLiveSessionViewModel.setShowHandRaise(true)
                                if (!mLiveSessionViewModel.hasUserRaisedHand(getCurrentUser().getId().toString())) {
                                    if (mLiveSessionViewModel.isInForeground()) {
                                        mLiveSessionViewModel.isHandRaiseEnabled()
                                    }
                                }
                            }
                        }

                        // Poll results are forwarded only when the tutor metadata carries them.
                        if (data?.pollResults != null) { // check poll results from tutor side
                            updatePollResults(data?.pollResults!!)
                        }
                    }
                }
            }
            HMSPeerUpdate.ROLE_CHANGED -> {
                AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole.name}; pid: ${peer.peerID}")
                // The metadata is read before the isTutor check. For a tutor, ROLE_CHANGED has no
                // further effect.
                val data: HmsStudentMetaData? = pq.d_2().b().j(peer.metadata, HmsStudentMetaData::class.java)
                if (!isTutor) {
                    // The local student was moved back to a plain student role. Any open
                    // hand-raise status (accepted, requested or withdrawn) is reset to HR_NONE. A
                    // rejection also shows a toast.
                    if ((peer.hmsRole.name == str || peer.hmsRole.name == "studentwebrtc" ) && peer.isLocal) {
                        if (data?.handraiseStatus == HandRaiseState.HR_ACC.name ||
                                data?.handraiseStatus == HandRaiseState.HR_REQ.name ||
                                data?.handraiseStatus == HandRaiseState.HR_REQ_WITHDRAW.name ||
                                data?.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name) {

                            mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_NONE)
                        } else if (data?.handraiseStatus == HandRaiseState.HR_REQ_REJ.name) {

                            showGenericCustomToast(getString(R.string.tutor_reject_your_handraise), R.drawable.ic_new_hand_raise_message)
                            mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_NONE)
                        }
                        // The local status and the session flag are reset whatever status the
                        // metadata held.
                        mLiveSessionViewModel.setHandRaiseStatus(HandRaiseState.HR_NONE)
                        mLiveSessionViewModel.setInHandRaiseSession(false)
                        // If the hand-raise button is showing, it is refreshed. Otherwise the
                        // pending hand raise is dropped and the button is reset.
                        if (mLiveSessionViewModel.isHandRaiseButtonShown()) {
                            updateHandRaiseButton()
                        } else {
                            mLiveSessionViewModel.setPendingHandRaise(null)
                            resetHandRaiseButton()
                        }
                    } else if (peer.isLocal && peer.hmsRole.name == "studenthandraise") {
                        mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_ACC)
                        showGenericCustomToast(getString(R.string.tutor_accepted_your_handraise), R.drawable.ic_new_hand_raise_message)
                        switchToWebRtcView()
                    } else {
                        AppLogger.d("@@LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                    }
                }
            }
            else -> {}
        }
    }
}
