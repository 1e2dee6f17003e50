package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.fragments.SettingsFragment
import co.valmera.app.ui.antmedia.ui.session.newLive.StatsForNerdsFragment
import co.valmera.app.ui.base.BaseActivity
import analytics.Analytics
import bitrate.BitratePopupMenu
import databinding.LiveSessionBinding
import extensions.hide
import live.hms.video.sdk.HMSUpdateListener
import logging.AppLogger
import popup.StatsPopupWindow
import session.SessionManager
import viewmodel.LiveSessionViewModel

/**
 * Hosts the live session screen. It routes control clicks and also drives the ExoPlayer used for
 * stream playback.
 */
class LiveSessionActivity : BaseActivity(), View.OnClickListener, HMSUpdateListener, Player.Listener,
    MediaSource.Factory {

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    lateinit var simpleExoplayer: ExoPlayer

    lateinit var bitratePopupMenu: BitratePopupMenu

    var isPlaying: Boolean = false
    var isCallEnded: Boolean = false
    var isFullScreen: Boolean = false
    /**
     * Starts at -1 and is passed unchanged to SettingsFragment until it is updated.
     */
    var cameraFacingIndex: Int = -1

    var sessionId: String? = null

    // Set once the user has seeked backwards in the stream
    var hasSeekedBack: Boolean = false

    var chatConnection: StatsPopupWindow? = null
    var chatInput: String = ""
    var isChatEnabled: Boolean = false
    var isTutor: Boolean = false

    var reconnectDialog: AlertDialog? = null

    var layoutContainer: LinearLayout? = null

    var statusText: TextView? = null
    var elapsedMillis = 0L

    var binding2: LiveSessionBinding? = null

    // Dispatches clicks from the session controls by view id
    override fun onClick(v: View?) {
        AppLogger.d("@@LiveSessionActivity", "onClick: ")

        when (v?.id) {
            R.id.ivBackButton -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: BACK")
                onBackPressed()
            }

            co.valmera.cryst.R.id.localGLSurfaceView -> AppLogger.d("@@LiveSessionActivity", "onClick: VIDEO (surface view)")

            R.id.ivSpeaker -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: VOLUME")
                setVolumeControl()
            }

            R.id.tvWifiQuality -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: WIFI_QUALITY")
            }

            R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: FIT-FULL SCREEN")
                // In portrait the side panel is hidden and any hosted fragment is removed. In
                // landscape the side menu is disposed instead, and both paths then refresh layout
                // visibility.
                if (isPortraitMode()) {
                    mLiveSessionViewModel.setSidePanelVisible(false)
                    val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    if (currentFragment != null) {
                        // The container is hidden only when a fragment was actually present to
                        // remove.
                        supportFragmentManager.beginTransaction().remove(currentFragment).commit()
                        binding2?.fragmentContainer?.hide()
                    }
                } else {
                    disposeSideMenu()
                }
                updateLayoutVisibility()
            }

            R.id.ivVideoQuality -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: QUALITY OPTIONS")
                // Both specs are built with mode 0, which is MeasureSpec.UNSPECIFIED. The popup
                // content has not been laid out yet, so this measure is what gives measuredHeight
                // its natural value instead of 0.
                bitratePopupMenu.popupWindow.contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, 0),
                    View.MeasureSpec.makeMeasureSpec(0, 0)
                )
                AppLogger.d(
                    "@@LiveSessionActivity",
                    "onClick: ${
                        bitratePopupMenu.popupWindow.contentView.measuredHeight
                    }"
                )
                // The y offset lifts the popup above the anchor, by the anchor's height plus the
                // popup's height. With a 48px icon and a 200px menu, yoff is -248, so the menu's
                // bottom sits on the icon's top edge.
                bitratePopupMenu.popupWindow.showAsDropDown(v, 0, -(v?.height ?: 0) - bitratePopupMenu.popupWindow.contentView.measuredHeight, Gravity.TOP)
            }

            R.id.ivVideoStatus -> {
                // Only tutors can toggle the camera, and only while canToggleMedia() allows it.
                // The new value is always the inverse of the local peer's current cam state.
                if(isTutor) {
                    if (mLiveSessionViewModel.canToggleMedia()) {
                        AppLogger.d("@@LiveSessionActivity", "onClick: VIDEO STATUS")
                        v?.isClickable = false
                        if(mLiveSessionViewModel.isHmsSession()){
                            SessionManager.getInstance().setCamEnabled(!mLiveSessionViewModel.getLocalPeerMedia().cam)
                        } else {
                            mLiveSessionViewModel.updateCam(!mLiveSessionViewModel.getLocalPeerMedia().cam)
                        }
                        v?.isClickable = true
                    }
                }
            }

            R.id.ivMuteStatus -> {
                if (mLiveSessionViewModel.canToggleMedia()) {
                    AppLogger.d("@@LiveSessionActivity", "onClick: MUTE STATUS")
                    v?.isClickable = false
                    // Tutors change their own mic, through SessionManager for HMS sessions or the
                    // view model otherwise. Students only post the opposite of their current audio
                    // state.
                    if(isTutor) {
                        if(mLiveSessionViewModel.isHmsSession()){
                            SessionManager.getInstance().setMicEnabled(!mLiveSessionViewModel.getLocalPeerMedia().mic)
                        } else {
                            mLiveSessionViewModel.updateMic(!mLiveSessionViewModel.getLocalPeerMedia().mic)
                        }
                    } else {
                        postStudentAudioStatus(!mLiveSessionViewModel.isAudioOn())
                    }
                    v?.isClickable = true
                }
            }

            R.id.ivHandRaise -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: HR: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
                handleRaiseHand(true)
            }

            R.id.ivEndCall -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: END CALL")
                // The comparison with true treats a null LiveData value as closed. The side panel
                // is shut before the exit dialog opens.
                if(mLiveSessionViewModel.getSidePanelVisible().value == true){
                    mLiveSessionViewModel.setSidePanelVisible(false)
                }
                // The flag is set before the dialog appears. Nothing in this handler clears it if
                // the dialog is dismissed without leaving.
                isCallEnded = true
                showExitDialog()
            }

            R.id.ivNewEndCall -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: END CALL")
                isCallEnded = true
                showExitDialog()
            }

            R.id.ivRotateCamera -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: ROTATE CAM")
                v?.isClickable = false
                updateCameraOption(true)
                v?.isClickable = true
            }

            R.id.ivPeople,
            R.id.tvPeople,
            R.id.tvTotalParticipantCount -> {
                if(isTutor) {
                    // The room panel opens only for tutors in non-HMS sessions. Other taps on
                    // these views do nothing.
                    if (!mLiveSessionViewModel.isHmsSession()) {
                        AppLogger.d("@@LiveSessionActivity", "onClick: ROOM")
                        showSideMenuFragment(getLiveSessionRoomFragment())
                        binding2?.ivPeopleBadge?.hide()
                    }
                }
            }

            R.id.tvPolls -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL")
                binding2?.tvPollBadge?.hide()
                showSideMenuFragment(getPollsFragment())
            }

            R.id.ivPollNotifier, R.id.tvPollNotifier, R.id.ivPollSignifier, R.id.tvPollSignifier -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL notifier/signifier")
                updateViewVisibility(true)
                updateLayoutVisibility()
                binding2?.tvPollBadge?.hide()
                showSideMenuFragment(getPollsFragment())
            }
            R.id.tvSettings -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: SETTINGS")
                Analytics.logEvent("live_class_settings_click", HashMap(), this)
                // The fifth flag is the negation of audio-only mode. The fourth is always false
                // here.
                showSideMenuFragment(
                    SettingsFragment.newInstance(
                        mLiveSessionViewModel.getSettingsState().isChatAllowed(),
                        mLiveSessionViewModel.getSettingsState().isHandRaiseAllowed(),
                        mLiveSessionViewModel.isRecordingOn(),
                        false,
                        !mLiveSessionViewModel.isAudioOnlyMode(),
                        dataManager.isVideoQualityAuto(),
                        cameraFacingIndex,
                        mLiveSessionViewModel.isHmsSession()
                    )
                )
            }

            R.id.tvLiveSessionChatHeader -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: CHAT-PORTRAIT")
                binding2?.layoutPortraitTabs?.tvLiveSessionChatHeader?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding2?.layoutPortraitTabs?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                binding2?.layoutPortraitTabs?.tvLiveSessionCourse?.setBackgroundResource(0)

                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, getChatFragment())
                    .commit()
            }

            R.id.tvLiveSessionChat, R.id.tvNewMessageCount -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: CHAT")
                enableChat()
            }
            R.id.ivChatNotifier, R.id.tvMessageCountNotifier, R.id.ivChatSignifier, R.id.tvMessageCount -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: CHAT")
                updateLayoutVisibility()
                enableChat()
            }

            R.id.tvLiveSessionChatPolls -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding2?.layoutPortraitTabs?.tvLiveSessionChatHeader?.setBackgroundResource(0)
                binding2?.layoutPortraitTabs?.tvLiveSessionCourse?.setBackgroundResource(0)
                binding2?.layoutPortraitTabs?.tvLiveSessionChatPolls?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                resetTabBackgrounds()
                binding2?.tvPollBadge?.hide()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, getPollsFragment())
                    .commit()
            }

            R.id.tvLiveSessionCourse -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding2?.layoutPortraitTabs?.tvLiveSessionChatHeader?.setBackgroundResource(0)
                binding2?.layoutPortraitTabs?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                binding2?.layoutPortraitTabs?.tvLiveSessionCourse?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                resetTabBackgrounds()
                binding2?.tvPollBadge?.hide()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, getTrialCourseFragment())
                    .commit()
            }

            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setSidePanelVisible(false)
                // Closing the portrait panel records ChatFragment as the active tag.
                mLiveSessionViewModel.setActiveFragmentTag("ChatFragment")
            }

            R.id.tvBuyCourse ->{
                AppLogger.d("@@LiveSessionActivity", "onClick: Buy Course")
                showSideMenuFragment(getTrialCourseFragment())
            }

            R.id.ivDots -> {
                AppLogger.d("@@LiveSessionActivity", "onClick: OPTIONS POPUP")
                disposeSideMenu()
                setFitScreenView()
                // The !! throws if binding2 or its player controls are null when the options
                // button is tapped.
                val view = binding2?.layoutPlayerControls?.ivDots!!
                val callback = object : StatsPopupWindow.PopupItemListener {
                    override fun onItemClick(id: Int) {
                        if (id == R.id.tvStateNerds) {
                            // Only the stats item is handled. Any other item id is ignored.
                            hideOptionsMenu(this@LiveSessionActivity)
                            StatsForNerdsFragment.newInstance()
                                .show(supportFragmentManager, getString(R.string.stats_for_nerds))
                        }
                    }

                    override fun onDismiss() {

                    }
                }

                // Each tap builds a new popup and overwrites this reference.
                chatConnection =
                    StatsPopupWindow(R.layout.popup_layout_stats_for_nerds, view, callback)
                chatConnection?.show(100f, 50f)
            }

            R.id.ivPlayPause -> {
                // The flag is flipped after the branch runs, so it starts false and the first tap
                // pauses. While it is true the player is paused by this button, and the next tap
                // resumes playback and shows the pause icon.
                if (isPlaying) {
                    binding2?.layoutPlayerControls?.ivPlayPause?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_new))
                    simpleExoplayer.play()
                    updateLiveStatusOnUi()
                } else {
                    binding2?.layoutPlayerControls?.ivPlayPause?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_live_play))
                    simpleExoplayer.pause()
                    // Pausing passes true as the second argument so the live status reflects the
                    // pause. The other paths in this method call the no-argument form.
                    updateLiveStatusOnUi(null, true)
                }
                isPlaying = !isPlaying
            }

            R.id.ivBack -> {
                simpleExoplayer.seekBack()
                // Only a backward seek sets this flag. Seeking forward or going live here never
                // clears it.
                hasSeekedBack = true
                updatePlayerProgress()
                updateLiveStatusOnUi()
            }
            R.id.ivForward -> {
                simpleExoplayer.seekForward()
                updatePlayerProgress()
                updateLiveStatusOnUi()
            }

            // Jumping to the live edge happens only when isHostAudioAllowed() returns true.
            R.id.tvGoLiveTag -> {
                if(isHostAudioAllowed()){
                    goToLive()
                }
            }
        }
    }

}
