package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.c_2
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.v0_2
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.antmedia.ui.session.newLive.NewProgressTimerFragment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.NewCommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.NewCommonPortraitMessageDialog
import com.google.gson.Gson
import extensions.hide
import extensions.show
import databinding.LiveSessionBinding
import dialogs.ConfirmDialog
import json.GsonFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import logging.ActivityUtils
import logging.AppLogger
import hms.HmsSdkHolder
import session.SessionManager
import analytics.Analytics
import viewmodel.LiveSessionViewModel
import events.TimerEvent
import java.util.HashMap

/**
 * Receives player events, builds media sources, listens for HMS room updates and handles view
 * clicks for one live session screen.
 */
class LiveSessionActivity : BaseActivity(), v0_2.d_2, MediaSource.Factory,
    HMSUpdateListener, View.OnClickListener {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isFullScreen2 = false
    private var dialogTwo: c_2? = null

    private var alertDialog: c_2? = null
    private var dialogThree: c_2? = null

    private var isPermissionRequested = false

    private var defaultStreamUrl = ""
    private lateinit var simpleExoplayer: ExoPlayer
    private lateinit var trackSelector: DefaultTrackSelector

    private var isFullScreen = false
    private var isPlaying = false

    private var isPermissionCheckPending = false

    /**
     * Only mode 1 shows the session timer text; any other value hides it at the timer checkpoints.
     */
    private var layoutMode = 1

    private var binding2: LiveSessionBinding? = null

    private var progressTimerFragment: NewProgressTimerFragment? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var elapsedMillis = 0L
    private var statusText: TextView? = null
    private var description1View: TextView? = null
    private var description2View: TextView? = null
    private var bottomControls: LinearLayout? = null
    private var layoutContainer: LinearLayout? = null
    private var cta1TextView: TextView? = null
    private var cta2TextView: TextView? = null
    private var isPaused: Boolean = false
    private var isHandRaised: Boolean = false
    private var currentIndex = -1
    private var binding: ConfirmDialog? = null
    private var sessionId: String? = null
    private var authToken: String? = null
    private var isActive = false

    private fun observeError() {
        AppLogger.debug("@@LiveSessionActivity", "observeError: ")
        // The dialogs are built before the observers attach, so they exist before any error
        // callback can run.
        alertDialog = createExitDialog()
        dialogTwo = createRejoinDialog()
        dialogThree = createLeaveDialog()
        // LiveData delivers its latest value to a new observer once the screen is started, so an
        // error raised earlier still reaches these handlers.
        mLiveSessionViewModel.getSessionError().observe(this) {
            onErrorMessage(this, it)
        }
        mLiveSessionViewModel.getJoinError().observe(this) {
            onJoinError(this, it)
        }
        mLiveSessionViewModel.getResponseError().observe(this) {
            onSessionResponseError(this, it)
        }
    }

    private fun showConnectedToastMessage(toastText: String) {
        // Runs on lifecycleScope, so a pending hide is cancelled with the activity. The toast
        // appears after 800 ms and stays for 3000 ms.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(800L)
            binding2?.toastBinding?.root?.show()
            binding2?.toastBinding?.toastText?.text = toastText
            delay(3000L)
            binding2?.toastBinding?.root?.hide()
        }
    }

    private fun refreshOnUiThread() {
        runOnUiThread {
            refreshOverlayViews()
        }
    }

    private fun seekToLivePosition() {
        val exoPlayer = simpleExoplayer
        if (mLiveSessionViewModel.isLive()) {
            // For a live stream, seeking to the duration jumps to the newest playable point;
            // recorded media goes back to the default start position.
            exoPlayer.seekTo(exoPlayer.duration)
        } else {
            exoPlayer.seekToDefaultPosition()
        }
    }

    private fun refreshTrackParameters() {
        // trackSelector is lateinit, and reading it before it is assigned throws, so the read is
        // guarded.
        if (::trackSelector.isInitialized) {
            trackSelector.parameters
        }
    }

    private fun observeChatCount() {
        AppLogger.debug("@@LiveSessionActivity", "observeChatCount: ")
        SessionManager.instance.getUnreadCount()
            .observe(this) {
                onUnreadCountChanged(this, it)
            }
    }

    private fun resetHandRaiseOnReconnection() {
        AppLogger.debug("@@LiveSessionActivity", "resetHandRaiseOnReconnection")
        AppLogger.debug("@@LiveSessionActivity", "onJoin: existing session")
        val peers = HmsSdkHolder.getSdk()?.getPeers()
        val role = mLiveSessionViewModel.getHmsRole()

        // Peers whose metadata says accepted (HR_ACC or HR_REQ_ACC_WITHDRAW) are forced back to
        // this session's role after a reconnection.
        peers?.forEach { peer ->
            AppLogger.debug("@@LiveSessionActivity", "onJoin: checking for ${peer.name}")
            // Gson returns null for null or empty metadata, so those peers are skipped.
            val metaData = GsonFactory().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
            if (metaData != null){
                AppLogger.debug("@@LiveSessionActivity", "onJoin: metaData for ${peer.name} is ${metaData.handraiseStatus}")
                if (metaData.handraiseStatus == HandRaiseState.HR_REQ_ACC_WITHDRAW.name || metaData.handraiseStatus == HandRaiseState.HR_ACC.name) {
                    AppLogger.debug(
                        "@@LiveSessionActivity",
                        "onJoin: inside = changing role"
                    )
                    HmsSdkHolder.getSdk()
                        ?.changeRoleOfPeer(peer, role!!, true, PeerRoleChangeListener(peer))
                }
            }
        }
    }

    private fun setupShowcase(
        view: View,
        title: String?,
        description1: String?,
        description2: String?,
        cta1: String?,
        cta2: String?,
        listener1: View.OnClickListener?,
        listener2: View.OnClickListener?
    ) {
        statusText = view.findViewById(R.id.fancyshowcase_title)
        statusText = view.findViewById(R.id.fancyshowcase_title)
        description1View = view.findViewById(R.id.fancyshowcase_description1)
        description2View = view.findViewById(R.id.fancyshowcase_description2)
        bottomControls = view.findViewById(R.id.fancyshowcase_cta1)
        layoutContainer = view.findViewById(R.id.fancyshowcase_cta2)

        cta1TextView = view.findViewById(R.id.fancyshowcase_cta1_txt)
        cta2TextView = view.findViewById(R.id.fancyshowcase_cta2_txt)
        // A null listener leaves any listener set by an earlier call in place.
        listener1?.let {
            bottomControls?.setOnClickListener(it)
        }
        listener2?.let {
            layoutContainer?.setOnClickListener(it)
        }

        if (TextUtils.isEmpty(title)) {
            statusText?.visibility = View.GONE
        } else {
            statusText?.text = title
        }

        if (TextUtils.isEmpty(description1)) {
            description1View?.visibility = View.GONE
        } else {
            description1View?.text = description1
        }

        if (TextUtils.isEmpty(description2)) {
            description2View?.visibility = View.GONE
        } else {
            description2View?.text = description2
        }

        // The CTA rows are set VISIBLE explicitly because an earlier call may have hidden them.
        if (TextUtils.isEmpty(cta1)) {
            bottomControls?.visibility = View.GONE
        } else {
            bottomControls?.visibility = View.VISIBLE
            setSideMargins()
            cta1TextView?.text = cta1
        }

        if (TextUtils.isEmpty(cta2)) {
            layoutContainer?.visibility = View.GONE
        } else {
            layoutContainer?.visibility = View.VISIBLE
            cta2TextView?.text = cta2
        }
    }

    private fun runDelayed(runnable: () -> Unit, delayInMillis: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                // The work is skipped once the activity is finishing, so a delayed leave() does
                // not act on a closing screen.
                if (!isFinishing) {
                    runnable()
                }
                mainHandler.removeCallbacks(this)
            }
        }, delayInMillis)
    }


    private fun updateViewVisibility(isHandRaised: Boolean) {
        // The mic controls are hidden only while the hand is raised; the hand-raise icon and label
        // are hidden in both cases.
        if (isHandRaised) {
            binding2?.playerControls?.apply {
                micIcon?.hide()
                micLabel?.hide()
            }
        }
        binding2?.handRaiseIcon?.hide()
        binding2?.handRaiseLabel?.hide()
    }



    private fun resetReconnecting() {
        isHandRaised = false
    }

    private fun updateStudentRaiseHandStatus(data: String?) {
        AppLogger.debug(
            "@@LiveSessionActivity",
            "updateStudentRaiseHandStatus: "
        )
        try {
            // A null payload makes Gson return null and the next line throw; that and bad JSON end
            // up logged in the catch.
            val data = Gson().fromJson(data, HMSMetaData::class.java)
            val hmsMetaData = data.isHandraiseEnable()

            // Only these two exact strings change state; any other value leaves the hand-raise
            // state as it was.
            if (hmsMetaData == "HANDRAISE_DISABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                showIconMessage(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                resetHandRaiseView()
            }
            else if (hmsMetaData == "HANDRAISE_ENABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(true)
                // Re-enabling resets the state to HR_NONE, so a request made before hand raise was
                // disabled is not carried over.
                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            }

        } catch (e: Exception) {
            AppLogger.debug(
                "@@LiveSessionActivity",
                "updateStudentRaiseHandStatus: ERROR: ${e.message}"
            )
        }
    }

    private fun showTimeExceedDialog() {
        val title = getString(R.string.time_exceed_warning)
        val contentMsg = getString(R.string.live_class_ended)
        binding = ConfirmDialog(
            this,
            1,
            R.drawable.ic_timeelapse_dialog,
            title,
            contentMsg,
            getString(R.string.end_session),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onConfirm(isBatchPremium: Int) {
                    binding?.dismiss()
                }

                override fun onCancel(isBatchPremium: Int) {
                }
            },
            false, ""
        )
        // The dialog cannot be cancelled by back or an outside touch; only the confirm button
        // dismisses it.
        binding?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            if (this.isShowing.not()) {
                show()
            }
        }
    }



    private fun onSessionTimerUpdate(elapsedTime: Long) {
        // The branches are checked in order and the first match wins. elapsedMillis - 5 is
        // computed at runtime: with elapsedMillis = 305 it equals 300, so the 300 branch never
        // runs.
        when (elapsedTime) {
            elapsedMillis - 5 -> {
                if (layoutMode != 1) {
                    binding2?.playerControls?.timerText?.visibility = View.GONE
                } else {
                    binding2?.playerControls?.timerText?.visibility = View.VISIBLE
                }
            }
            // At 300 the timer text is hidden and the end-of-class notice is shown for 5000 ms; at
            // 295 the timer returns, in mode 1 only.
            300L -> {
                binding2?.playerControls?.timerText?.visibility = View.GONE
                showTimedMessage(getString(R.string.live_class_end), 5000, TimerEvent.SESSION_TIMER_UPDATE.ordinal)
            }
            295L -> {
                if (layoutMode != 1) {
                    binding2?.playerControls?.timerText?.visibility = View.GONE
                } else {
                    binding2?.playerControls?.timerText?.visibility = View.VISIBLE
                }
            }

            // At zero the session is marked ended. In full screen the activity is brought to the
            // front so the dialog is seen. After 6000 ms seeking is re-enabled and the session is
            // left.
            0L -> {
                binding2?.playerControls?.timerText?.visibility = View.GONE
                mLiveSessionViewModel.setSessionEnded(true)
                try {
                    if (isFullScreen) {
                        val intent = Intent(this, LiveSessionActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(intent)
                    }
                    showTimeExceedDialog()
                    runDelayed({
                        setSeekEnabled(true)
                        leave()
                    }, 6000L)
                }catch (e:Exception){
                    ActivityUtils.logException(e)
                }
            }
        }
    }

    fun showDisconnectingProgress() {
        progressTimerFragment = NewProgressTimerFragment.newInstance(
            getString(R.string.disconnecting),
            ""
        )
        progressTimerFragment?.show(supportFragmentManager, "@@LiveSessionActivity")
    }


    private fun hideStatusBar() {
        AppLogger.debug("@@LiveSessionActivity", "hideStatusBar: ")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // Every system UI visibility change is forwarded to onSystemUiVisibilityChange.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            onSystemUiVisibilityChange(this, visibility)
        }
    }

    private fun restartExoPlayer() {
        AppLogger.debug("@@LiveSessionActivity", "restartExoPlayer: exoPlayerURL: $defaultStreamUrl")
        // The old player is stopped before a new one is built. The permission flags are cleared so
        // the next permission check runs again.
        stopExoPlayer()
        initExoPlayer()
        isPermissionCheckPending = false
        isPermissionRequested = false
    }

    private fun showCancelHandRaiseDialog(toId: Boolean) {
        // Portrait mode gets the portrait layout of the same message dialog.
        val dialog: NewCommonMessageDialog = if (isPortraitMode()) {
            NewCommonPortraitMessageDialog.newInstance(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message), null
            )
        } else {
            NewCommonMessageDialog.newInstance(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message), null
            )
        }
        dialog.setListener(CancelHandRaiseListener(dialog, this))
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    private fun requestHandRaise() {
        AppLogger.debug("@@LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
        // The hand-raise update is posted only while the session is live; the analytics event, the
        // message and the HR_REQ state are set in every case.
        if (mLiveSessionViewModel.isLive()) {
            postHandRaiseUpdate(false)
        }
        val map = HashMap<String, Any>()
        map["student_id"] = getDataManager().getStudentId()
        Analytics.trackEvent("live_class_hand_raise", map, this)
        showIconMessage(getString(R.string.hand_raise_request_has_been_submitted), R.drawable.ic_new_hand_raise_message)
        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ)
        mLiveSessionViewModel.setHandRaiseSent(true)
        mLiveSessionViewModel.setHandRaised(mLiveSessionViewModel.isHandRaised())
    }

    private class PeerRoleChangeListener(val peer: HMSPeer) :
        HMSActionResultListener {
        override fun onError(error: HMSException) {
            AppLogger.debug("@@LiveSessionActivity", "onError: $error for ${peer.name}")
        }
        override fun onSuccess() {
        }
    }

    class CancelHandRaiseListener(private val dialog: NewCommonMessageDialog,
                                  private val activity: LiveSessionActivity
    ) :
        NewCommonMessageDialog.CommonMessageListener {
        /**
         * The dialog is dismissed first. The state becomes HR_DEACT before the update is posted.
         * The raised flags are cleared on both the view model and the activity so they agree.
         */
        override fun onPrimaryCtaClick() {
            dialog.dismiss()
            AppLogger.debug("@@LiveSessionActivity", "onCancelHandRaise: CANCELING HAND RAISE $this")
            activity.mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_DEACT)
            activity.postHandRaiseUpdate(false)
            activity.mLiveSessionViewModel.setHandRaiseSent(false)
            activity.mLiveSessionViewModel.setHandRaised(false)
            activity.isHandRaised = false
            activity.exitAlertDialog()?.dismiss()
        }

        override fun onDismiss() {
        }

    }
}
