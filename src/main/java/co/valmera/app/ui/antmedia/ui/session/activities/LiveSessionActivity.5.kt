package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.dpToPx
import com.google.android.material.snackbar.Snackbar

import d9.hide
import d9.show
import g5.LiveSessionBinding
import kotlin.math.roundToInt
import mg.AppLogger
import n5.HmsSdkHolder
import s5.LiveSessionViewModel
import za.StartSessionRequest

import live.hms.video.sdk.HMSUpdateListener

import me.toptas.fancyshowcase.FancyShowCaseView

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory, HMSUpdateListener,
    View.OnClickListener {

        private var binding: LiveSessionBinding? = null
        private var sessionId: String? = null
        /**
         * -1 stays in place until a room id is assigned and is passed as is to startSession.
         */
        private var roomId: Int? = -1
        private var layoutContainer: LinearLayout? = null


    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
        lateinit var hlsUrl: String
        private var liveSessionId: Int = -1
        private var isPlaying = false
        private var isHandRaised = false
        private var classParams = ParamList()

        private var isTutor: Boolean = false

        private var floatingContainer: Boolean = false
        var isFullScreen: Boolean = false
        var lastErrorMessage: String = ""

        /**
         * Defaults to 1 and is returned unchanged by getUserType.
         */
        private var participantRole: Int = 1


        /**
         * Only the showcase id for the current role is checked. The result is true once that
         * showcase has been seen.
         */
        fun isSideOverviewShowcaseSeen(): Boolean {
            var isSeen = false
            if (isTutor) {
                val fancyShowCaseView = FancyShowCaseView.a_2(this).l(getString(R.string.openvidu_showcase_tutor_overview_id)).a()
                if (fancyShowCaseView.y()) {
                    isSeen = true
                }
            }
            if (!isTutor) {
                val fancyShowCaseView = FancyShowCaseView.a_2(this).l(getString(R.string.openvidu_showcase_student_overview_id)).a()
                if (fancyShowCaseView.y()) {
                    isSeen = true
                }
            }

            return isSeen
        }

        fun handleRaiseHand(enabled: Boolean) {
            // Blocked only when hand raise is both not allowed and not enabled; either flag alone
            // lets the request go on.
            if (mLiveSessionViewModel.isHandRaiseAllowed().not() && mLiveSessionViewModel.isHandRaiseEnabled().not()) {
                showGenericCustomToast(getString(R.string.tutor_has_disabled_the_handraise), R.drawable.ic_new_hand_raise_message)
                return
            }
            when {
                // Checked first so an already raised hand always leads to the cancel dialog, never
                // a second request.
                mLiveSessionViewModel.isHandRaised() -> {
                    //cancel
                    showCancelHandRaiseDialog(enabled)
                }
                // Prompt only when more than 10 s (10000 ms) of the stream remain. With duration
                // 65000 and position 50000, 60000 < 65000, so the dialog appears. At 58000, 68000
                // is not less, so the hand raise is requested directly.
                mLiveSessionViewModel.isExoPlayerSession() && simpleExoplayer.currentPosition + 10000 < simpleExoplayer.duration -> {
                    //prompt
                    showRaiseHandDialog()
                }
                else -> {
                    //request
                    requestHandRaise()
                }
            }

        }

        fun postHandRaiseUpdate(enabled: Boolean) {
            // View changes must happen on the main thread, so this may be called from any thread.
            runOnUiThread {
                setControlsVisibility(enabled)
            }
        }


        fun finishWithRequiredPermission() {
            val message = getString(R.string.required_permission)
            genericToastMessage(message, Toast.LENGTH_LONG)
            finish()
        }

        fun startSession() {
            AppLogger.debug("@@LiveSessionActivity", "callStartSession: ")
            mLiveSessionViewModel.getStartSessionResponse().i(this) { onSuccessResult(it) }
            if (mLiveSessionViewModel.isEntitySession()) {
                val entityName = classParams.entityName
                mLiveSessionViewModel.startEntitySession(StartSessionRequest(entityName, liveSessionId))
            } else {
                mLiveSessionViewModel.startSession(liveSessionId, sessionId, roomId)
            }
        }

        fun getUserType(): Int {
            return participantRole
        }


        fun isLiveSessionFragmentShowing(): Boolean {
            var isShowing = false
            binding?.let {
                isShowing = (it.flLiveSessionFragment?.isVisible == true)
            }
            AppLogger.debug("@@LiveSessionActivity", "isShowingLiveSessionFragment: $isShowing")
            return isShowing
        }

        fun toggleAspectRatio() {
            AppLogger.debug("@@LiveSessionActivity", "onTapAspectRatioFullScreen: ")

            // A missing binding counts as not fit-screen, so the fit-screen view is applied.
            val status = binding?.let {
                it.layoutFitScreen?.isVisible == true
            } ?: false

            if (status) {
                setFullScreenView()
            } else {
                setFitScreenView()
            }
        }


        fun finishWithSettingsPermission() {
            val message = getString(R.string.enable_permissions_from_settings)
            genericToastMessage(message, Toast.LENGTH_SHORT)
            finish()
        }


        private var snackbar: Snackbar? = null

        fun resizeExoView(width: Int, height: Int) {
            // Runs 100 ms later and changes nothing unless a session is in progress or the
            // container has no width yet.
            runDelayed({
                AppLogger.debug("@@LiveSessionActivity", "handleExoViewAspectRatio: ")
                if (isSessionInProgress()) {
                    val currentWidth = binding?.flExoPlayer?.width
                    AppLogger.debug("@@LiveSessionActivity", "handleExoViewAspectRatio: currentWidth: $currentWidth")
                    if (currentWidth != null) {
                        AppLogger.debug("@@LiveSessionActivity", "handleExoViewAspectRatio: setting ht to: ${(currentWidth * 0.56).toInt()}")
                        // 0.56 keeps the player container close to a 16:9 ratio
                        binding?.flExoPlayer?.let {
                            val lp = it.layoutParams as ConstraintLayout.LayoutParams
                            // For example, a width of 1080 px gives a height of (1080 *
                            // 0.56).toInt() = 604 px.
                            lp.height = (currentWidth * 0.56).toInt()
                            it.layoutParams = lp
                        }
                    }
                }
            }, 100)
        }

        fun isConnectivitySnackbarShown(): Boolean {
            // True only when the snackbar check passes and the last message is one of the three
            // connectivity messages.
            return (snackbar?.K() == true && lastErrorMessage == getString(R.string.waiting_for_video))
                    || (snackbar?.K() == true && lastErrorMessage == getString(R.string.no_internet_error))
                    || (snackbar?.K() == true && lastErrorMessage == getString(R.string.tutor_facing_connectivity_issues))
        }


        fun pausePlayer() {
            AppLogger.debug("@@LiveSessionActivity", "pausePlayer: ")
            // pausePlayer can run before the player is created; the lateinit check keeps it from
            // throwing.
            if (this::simpleExoplayer.isInitialized) {
                simpleExoplayer.playWhenReady = false
            }
        }

        private lateinit var simpleExoplayer: ExoPlayer
        private var bottomControls: LinearLayout? = null
        private var bitratePopupMenu: ox.a_2? = null


        fun setSideMargins() {
            // Both views must be non-null with ConstraintLayout params, otherwise the cast throws.
            val bottomParams = bottomControls?.layoutParams as ConstraintLayout.LayoutParams
            // 180 dp is converted to pixels and rounded, on the left of the controls and the right
            // of the container.
            bottomParams.leftMargin = dpToPx(180f, this).roundToInt()
            bottomControls?.layoutParams = bottomParams
            val containerParams = layoutContainer?.layoutParams as ConstraintLayout.LayoutParams
            containerParams.s = -1
            containerParams.rightMargin = dpToPx(180f, this).roundToInt()
            layoutContainer?.layoutParams = containerParams
        }



        fun setAudioIconVisible(isVisible: Boolean) {
            // true hides the mute-mic icon and refreshes the UI; false shows it.
            if (isVisible) {
                binding?.ivMuteMic?.hide()
                refreshOnUiThread()
            } else {
                binding?.ivMuteMic?.show()
            }
        }

        fun resetRaisedHandIcon() {
            runDelayed({
                if (!isTutor()) {
                    // Students only: runs when hand raise is active but no longer allowed, and
                    // only while the fit-screen layout is visible.
                    if (mLiveSessionViewModel.isHandRaiseActive() && mLiveSessionViewModel.isHandRaiseAllowed().not()) {
                        val status = (binding?.layoutFitScreen?.isVisible == true)
                        if (status) {
                            resetRaisedHand()
                            binding?.ivRaisedHand?.setImageDrawable(
                                z0.h_2.e(
                                    resources,
                                    R.drawable.ic_new_hand_raised_disabled,
                                    theme
                                )
                            )
                        }
                    }
                }
            }, 0)
        }


        fun setSpeakerIcon(requestId: Int) {
            binding?.layoutPlayerControls?.ivMuting?.apply {
                // 0 selects the speaker-off icon; any other value shows speaker-on.
                if (requestId == 0) {
                    setImageDrawable(y0.b_2.f(this@LiveSessionActivity, R.drawable.ic_new_speaker_off))
                } else {
                    setImageDrawable(y0.b_2.f(this@LiveSessionActivity, R.drawable.ic_new_speaker_on))
                }
            }
        }


        fun isTutor(): Boolean {
            return isTutor
        }

        /**
         * Everything runs after `delay`. Any exception logs a "cleanup_exception" event and
         * finishes the activity. The finally block runs on success and failure alike.
         */
        fun performCleanUp(delay: Long) {
            AppLogger.debug("@@LiveSessionActivity", "performCleanUp")
            runDelayed({
                try {
                    if (isTutor()) {
                        setVideoPaused(true)
                        releaseTutorResources()
                    }
                    // The guard is needed because reading an uninitialized lateinit property
                    // throws. Only students own this player.
                    if (!isTutor() && this::simpleExoplayer.isInitialized) {
                        simpleExoplayer.playWhenReady = false
                        simpleExoplayer.stop()
                        simpleExoplayer.clearMediaItems()
                        simpleExoplayer.clearVideoSurface()

                        // The player is stopped, cleared and detached from its surface before
                        // release; the view drops its reference afterwards.
                        simpleExoplayer.release()

                        binding?.playerView?.player = null
                        binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                    }
                    HmsSdkHolder.getSdk()?.leave()
                    setAudioEnabled(true)
                    getSessionDialog()?.dismiss()
                    getReconnectDialog()?.dismiss()
                    releaseResources()
                    // Extra release step only on API 29 and above.
                    if (Build.VERSION.SDK_INT >= 29) {
                        releaseAndroidQResources()
                    }

                    setAudioOn(true)
                    mLiveSessionViewModel.setSessionJoined(false)
                    setNoInternetShown(false)
                    // A disposed CompositeDisposable immediately disposes anything added later, so
                    // this runs once per cleanup.
                    if (!getCompositeDisposable().isDisposed) {
                        getCompositeDisposable().dispose()
                    }
                    mLiveSessionViewModel.setSessionStarted(false)
                    mLiveSessionViewModel.clearSessionData()
                    if (!isTutor()) {
                        releaseStudentResources()
                    }
                } catch (e: Exception) {
                    AppLogger.error("@@LiveSessionActivity", "cleanup_exception: $e")
                    val args = Bundle()
                    args.putString("liveSessionID", getCurrentIndex().toString())
                    args.putString("methodName", "performCleanUp()")
                    args.putString("URL", getUserName())
                    args.putString("userType", getUserType().toString())
                    e.printStackTrace()
                    args.putString("error", e.toString())

                    mLiveSessionViewModel.logEvent(this@LiveSessionActivity, "cleanup_exception", args)
                    finish()
                } finally {
                    viewModelStore.a()
                }

            }, delay)
        }

        fun setVideoIconVisible(isVisible: Boolean) {
            if (isVisible) {
                binding?.ivMuteCamera?.hide()
            } else {
                binding?.ivMuteCamera?.show()
            }
        }


        fun updateLayoutVisibility() {
            // The toggle runs before the visibility checks, so they read the layout after the
            // switch.
            toggleAspectRatio()
            val status = binding?.let {
                it.flLiveSessionFragment?.isGone == true
            } ?: false
            val status2 = binding?.let {
                it.layoutFitScreen?.isGone == true
            } ?: false

            // Corners are squared only when both the fragment and the fit-screen layout are gone.
            // A null binding counts as not gone, which gives rounded corners.
            if (status && status2) {
                setVideoRoundCorners(false)
            } else {
                setVideoRoundCorners(true)
            }
        }

    }
