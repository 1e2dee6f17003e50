package co.valmera.app.ui.antmedia.ui.session.activities

import android.graphics.PorterDuff
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.v0_2
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.ui.antmedia.ui.session.newLive.NewProgressTimerFragment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.NewCommonMessageDialog
import d9.ViewUtils
import g5.LiveSessionBinding
import h9.ConfirmDialogListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import mg.AppLogger
import n5.HmsSdkHolder
import pu.DisposableProvider
import r5.SessionManager
import rg.EndClassEvent
import s5.LiveSessionViewModel
import javax.inject.Inject

class LiveSessionActivity : BaseActivity(), v0_2.d_2, MediaSource.Factory, HMSUpdateListener,
    View.OnClickListener {

    var isPollActive = false
    var isPaused = false

    var description2View: TextView? = null
    var layoutContainer: LinearLayout? = null

    var isTutor = false

    @Inject
    lateinit var compositeDisposable: DisposableProvider
    var authToken: String? = null
    var binding2: LiveSessionBinding? = null
    lateinit var liveSessionViewModel: LiveSessionViewModel
    var hidePending: Boolean = false
    @JvmField
    var progressTimerFragment: NewProgressTimerFragment? = null
    var countDownTimer2: CountDownTimer? = null
    var isFullScreen2: Boolean = false

    var hasJoinedSession: Boolean = false

    /**
     * Nullable and starts false. It is passed as is in EndClassEvent on exit.
     */
    var endClassFlag: Boolean? = false


    /**
     * Only sessionState 0 and 1 change controls. Any other value reaches only the webinar block
     * below.
     */
    fun setMenuVisibility(sessionState: Int, statusShow: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "setMenuVisibility: ")
        when (sessionState) {
            0 -> {
                binding2?.localVideoRenderer?.let { ViewUtils.show(it) }
                binding2?.playerControls?.ivSwitchCamera?.let { ViewUtils.hide(it) }
                binding2?.playerControls?.tvLiveDuration?.let { ViewUtils.hide(it) }
                binding2?.tvSessionStatus?.let { ViewUtils.show(it) }
                binding2?.tvWaitingHint?.let { ViewUtils.show(it) }
                updateAudioControls()
                binding2?.tvHandRaiseLabel?.let { ViewUtils.hide(it) }
                binding2?.playerControls?.ivVideoQuality?.let { ViewUtils.hide(it) }
                binding2?.playerControls?.ivSpeaker?.let { ViewUtils.show(it) }
                binding2?.playerControls?.ivHandRaise?.let { ViewUtils.show(it) }
                binding2?.playerControls?.tvRecording?.let { ViewUtils.show(it) }
                binding2?.playerControls?.tvLiveTag?.let { ViewUtils.hide(it) }
                binding2?.playerControls?.ivLayoutToggle?.let { ViewUtils.show(it) }
                postHandRaiseUpdate(false)

                // Hide reconnecting overlay
                binding2?.tvReconnecting?.let { ViewUtils.hide(it) }
            }
            1 -> {
                AppLogger.d("@@LiveSessionActivity", "setMenuVisibility: hiding handraise icons")
                binding2?.tvHandRaiseCount?.setVisibility(View.GONE)
                binding2?.playerControls?.ivHandRaise?.let { ViewUtils.hide(it) }
                binding2?.playerControls?.ivMicStatus?.let { ViewUtils.hide(it) }
                // The general control refresh is skipped when statusShow is true.
                if (!statusShow) {
                    updateControlsVisibility()
                }
                binding2?.playerControls?.ivSwitchCamera?.let { ViewUtils.show(it) }
                binding2?.playerControls?.tvLiveDuration?.let { ViewUtils.makeInvisible(it) }
                binding2?.tvSessionStatus?.let { ViewUtils.hide(it) }
                binding2?.tvWaitingHint?.let { ViewUtils.hide(it) }
                binding2?.tvHandRaiseLabel?.let { ViewUtils.show(it) }

                // Broadcast mode shows the live tag and never enables hand raise. Hand raise and
                // the live timer start only when it is enabled, not hidden, and the controls are
                // bound.
                if (liveSessionViewModel.isBroadcastMode()) {
                    binding2?.playerControls?.let {
                        ViewUtils.hide(it.ivVideoQuality)
                        ViewUtils.show(it.tvLiveTag)
                    }
                } else if (!liveSessionViewModel.isHandRaiseEnabled() || liveSessionViewModel.isHandRaiseHidden()) {
                    binding2?.playerControls?.tvLiveTag?.let { ViewUtils.show(it) }
                    postHandRaiseUpdate(false)
                } else if (binding2 != null && binding2?.playerControls != null) {
                    postHandRaiseUpdate(true)
                    startLiveTimer()
                }

                hideMicStatus()
                binding2?.playerControls?.let {
                    ViewUtils.makeInvisible(it.tvRecording)
                }
                if (isPortraitMode()) {
                    binding2?.playerControls?.ivLayoutToggle?.let { ViewUtils.hide(it) }
                }
            }
        }

        // Runs after the session-state branch and overrides it in webinar mode. Only tutors keep
        // the session status, and the waiting hint and hand-raise label are always hidden.
        if (liveSessionViewModel.isWebinarMode()) {
            if (isTutor) {
                binding2?.tvSessionStatus?.let {
                    ViewUtils.show(it)
                }
            } else {
                binding2?.tvSessionStatus?.let {
                    ViewUtils.hide(it)
                }
            }
            binding2?.tvWaitingHint?.let {
                ViewUtils.hide(it)
            }
            binding2?.tvHandRaiseLabel?.let {
                ViewUtils.hide(it)
            }
        }
    }


    fun showEndSessionDialog() {
        val confirmDialog = NewCommonMessageDialog.newInstance(
            getString(R.string.end_session), getString(R.string.continue_session),
            getString(R.string.no_attendees_warning), getString(R.string.no_attendees_have_joined_your_live_session)
        )
        confirmDialog.setListener(object : ConfirmDialogListener {
            // Confirming ends the session with a 1000 ms argument. Both choices dismiss the
            // dialog.
            override fun onConfirm() {
                endSession(1000L)
                confirmDialog.dismiss()
            }

            override fun onCancel() {
                confirmDialog.dismiss()
            }
        })
        confirmDialog.show(supportFragmentManager, getString(R.string.no_attendees_warning))
    }

    /**
     * Acts only in landscape, and only while the status layout is not showing.
     */
    fun hideLiveControls() {
        if (!isPortraitMode()) {
            if (binding2?.layoutStatus?.visibility != View.VISIBLE){
                hideStatusViews()
                binding2?.playerControls?.ivCloseSession?.let {
                    ViewUtils.show(it)
                }
                binding2?.playerControls?.tvSessionTimer?.let {
                    ViewUtils.show(it)
                }
                // Cancels any running countdown before startHideTimer, so an older timer cannot
                // hide the controls early.
                countDownTimer2?.cancel()
                startHideTimer()
            }
        }
    }

    fun setProgressTimerFragment(progressTimerFragment: NewProgressTimerFragment?) {
        this.progressTimerFragment = progressTimerFragment
    }

    fun hideStatusViews() {
        // The status icon and text are shown only while the player controls are not visible.
        if (binding2?.playerControls?.root?.visibility != View.VISIBLE) {
            binding2?.ivStatusIcon?.let {
                ViewUtils.show(it)
            }
            binding2?.tvStatus?.let {
                ViewUtils.show(it)
            }
        }
    }

    fun exitLiveSession() {
        // Runs at once on the main thread, otherwise it is queued and may run after finish().
        runOnUiThread {
            hideStatusLayout()
        }
        (application as ValmeraApplication).getBus().send(EndClassEvent(endClassFlag))
        HmsSdkHolder.clear()

        startEndSessionActivity()

        finish()
    }

    fun subscribeToUpdates() {
        // Work is subscribed on io and delivered on ui. The disposable goes into the composite so
        // it is disposed with the others.
        getCompositeDisposable().add(
            SessionManager.getInstance().getEventBus().toObservable()
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(
                    { observeLiveEvents(it) },
                    { logObserverError(it) }
                )
        )

        // Launched in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            liveSessionViewModel.endTimeMillis()
        }
    }

    fun setObservers() {
        AppLogger.d("@@LiveSessionActivity", "setObservers: ")
        // Webinar mode registers no poll, view-state or metadata observers.
        if (!liveSessionViewModel.isWebinarMode()) {
            liveSessionViewModel.pollOptionData().observe(this) { pollOption ->
                pollOption?.let {
                    onPollOptionSelected(it)
                }
            }

            liveSessionViewModel.viewStateData().observe(this) { viewState ->
                viewState?.let {
                    applyViewState(it)
                }
            }

            liveSessionViewModel.metaData().observe(this) { metaData ->
                metaData?.let {
                    handleMetaDataUpdate(metaData)
                }
            }
        }

        liveSessionViewModel.participantsData().observe(this) { participants ->
            participants?.let {
                participantList(it)
            }
        }

        liveSessionViewModel.blockMessageData().observe(this) { msg ->
            msg?.let {
                showGenericCustomToast(it, R.drawable.ic_new_blocked_user)
            }
        }

        liveSessionViewModel.toastMessageData().observe(this, { msg ->
            msg?.let {
                showCustomToast(it)
            }
        })

        // Unlike the observers above, these pass null values through unchanged.
        liveSessionViewModel.participantCountData().observe(this) { integer ->
            onParticipantCountChanged(integer)
        }

        liveSessionViewModel.courseListData().observe(this) { courseListResponse ->
            courseListResponse?.let {
                onCourseDetails(it)
            }
        }

        liveSessionViewModel.refreshStatusData().observe(this) { status ->
            onRefreshRequest(status)
        }

        liveSessionViewModel.courseDetailsData().observe(this) { courseDetails ->
            courseDetails?.let {
                onCourseDetailsLoaded(it)
            }
        }

        liveSessionViewModel.speakerStateData().observe(this) { isSpeakerOn ->
            onSpeakerStateChanged(isSpeakerOn)
        }

        liveSessionViewModel.cameraStateData().observe(this) { isCameraOn ->
            onCameraStateChanged(isCameraOn)
        }

        liveSessionViewModel.peerCallStateData().observe(this) { status ->
            onPeerToPeerCallStateUpdate(status)
        }

    }

    fun handleMetaDataUpdate(metaDataValues: HMSMetaDataValues) {
        // The changed flag is reset after one toast, so later metadata updates do not repeat the
        // block or unblock message.
        if (liveSessionViewModel.isBlockStatusChanged()) {
            if (liveSessionViewModel.isUserBlocked()) {
                val msg = String.format(getString(R.string.blocked_from_the_live_session), liveSessionViewModel.getBlockedUserName())
                showGenericCustomToast(msg, icon = R.drawable.ic_new_blocked_user)
            } else {
                val msg = String.format(getString(R.string.unblocked_from_the_live_session), liveSessionViewModel.getBlockedUserName())
                showGenericCustomToast(msg, icon = R.drawable.ic_new_unblocked_user)
            }
            liveSessionViewModel.setBlockStatusChanged(false)
        }
        // Action 0 confirms a pin. Action 1 toasts only when the user is now blocked. Other
        // actions show nothing.
        when (liveSessionViewModel.getChatAction()) {
            0 -> {
                showGenericCustomToast(getString(R.string.message_pinned_successfully), null)
            }
            1 -> {
                if (liveSessionViewModel.isUserBlocked()) {
                    showGenericCustomToast(getString(R.string.user_blocked_successfully), null)
                }
            }
            else -> {
            }
        }

        // Metadata is applied on the main thread whatever thread delivered the update.
        runOnUiThread {
            applyMetaData(metaDataValues)
        }
    }


    fun fetchIfNeeded() {
        // Loads only while isDataLoaded is false, so repeated calls do not reload.
        if (!liveSessionViewModel.isDataLoaded()) liveSessionViewModel.loadData()
    }

    /**
     * Posts to the main dispatcher, so callers on any thread can use it. The toast appears about
     * 800 ms after the call and stays about 3 s. This scope is not tied to the activity lifecycle.
     */
    fun showGenericCustomToast(message: String, icon: Int? = null) {
        CoroutineScope(Dispatchers.Main).launch {
            delay(800)
            binding2?.tvToastMessage?.text = message

            // Show toast layout
            binding2?.layoutToast?.let { ViewUtils.show(it) }

            // Show icon if provided, otherwise hide it
            if (icon != null) {
                binding2?.ivToastIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, icon, theme)
                )
            } else {
                binding2?.ivToastIcon?.let { ViewUtils.hide(it) }
            }
            // Tints the icon white in both branches, including when it was just hidden.
            binding2?.ivToastIcon?.setColorFilter(
                ContextCompat.getColor(this@LiveSessionActivity, R.color.white),
                PorterDuff.Mode.SRC_IN
            )

            // Wait for 3 seconds, then hide the toast
            delay(3000)

            // Each call hides the layout after its own delay, so an earlier call can hide a
            // message set by a later one.
            binding2?.layoutToast?.let { ViewUtils.hide(it) }
        }
    }

}
