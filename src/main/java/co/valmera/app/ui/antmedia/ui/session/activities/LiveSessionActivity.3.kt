package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import co.valmera.app.ui.base.BaseActivity
import databinding.LiveSessionBinding
import events.ChatDisabledEvent
import events.ChatEnabledEvent
import events.StudentCountEvent
import extensions.hide
import extensions.show
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import logging.AppLogger
import schedulers.SchedulerProvider
import session.SessionManager
import viewmodel.LiveSessionViewModel

class LiveSessionActivity :
    BaseActivity(),
    HMSUpdateListener,
    Player.Listener,
    MediaSource.Factory,
    View.OnClickListener {

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var binding: LiveSessionBinding? = null

    private var sessionHelper: ox.a_2? = null

    private var statusText: TextView? = null

    private var mMicOn: Boolean = false

    private var mFullScreen: Boolean? = false

    private var mControlsVisible: Boolean = true

    private var mPlaying: Boolean = false

    private var mPausedPlayer: Boolean = false

    private var mActive: Boolean = false

    private var mSessionId: String? = null

    private var isPaused = false
    private var noInternet = false

    private var isPollActive: Boolean = false

    private var mStatsVisible: Boolean = false

    private var layoutContainer: LinearLayout? = null


    companion object {
        private const val TAG = "@@LiveSessionActivity"

        @JvmStatic
        fun onMetaDataRefresh(activity: LiveSessionActivity, metaData: HMSMetaDataValues) {
            // true when the current user's id is on the blocked list
            var isBlocked = false

            metaData.blocked?.let {
                // The blocked list holds user ids as strings, so the numeric user id is converted
                // before the lookup. With no blocked list, isBlocked stays false.
                isBlocked = it.contains(activity.getDataManager().getUserId().toString())
                // While offline, the hand-raise views are left as they are. Only the blocked check
                // above still runs.
                if (!activity.noInternet) {
                    if (!isBlocked) {
                        if (activity.mLiveSessionViewModel.isMicAllowedNow()) {
                            if (activity.binding?.raiseHandLayout?.visibility == View.VISIBLE) {
                                activity.binding?.ivHandRaise?.show()
                            }
                        } else {
                            activity.withdrawHandRaise()
                            activity.updateRaiseHandIcon(true)
                        }
                    } else {
                        activity.withdrawHandRaise()
                        activity.updateRaiseHandIcon(true)
                    }
                }
            }
            activity.setVideoIconVisible(metaData.mic)
            activity.setStatusText(activity.getTurnedOffMessage(metaData.cam))
            activity.mControlsVisible = metaData.cam
            activity.setAudioIconVisible(metaData.cam)
            activity.setStatusText(activity.getTurnedOffMessage(metaData.cam))

            if (activity.mLiveSessionViewModel.isMicLocked()) {
                activity.refreshMicState()
            } else {
                activity.setPlaceholderVisible(!metaData.cam)
            }

            // Metadata can only turn the hand-raise flag on. When hr is false, the value already
            // held by the view model is kept.
            activity.mLiveSessionViewModel.setHandRaised(if (!metaData.hr) activity.mLiveSessionViewModel.isHandRaised() else true)
            // A blocked user always gets the plain icon refresh, even when hr is true.
            if (!metaData.hr || isBlocked) {
                activity.updateRaiseHandIcon()
            } else {
                val binding = activity.binding
                if (binding?.raiseHandLayout?.visibility == View.VISIBLE) {
                    if (activity.mLiveSessionViewModel.isMicAllowedNow()) {
                        activity.binding?.ivHandRaise?.show()
                    } else {
                        activity.updateRaiseHandIcon()
                    }
                } else {
                    activity.updateRaiseHandIcon()
                }
            }

            val shouldShowChatIcon = metaData.chat
            // Chat enable and disable events are not published while offline, so chat keeps its
            // last state until a refresh arrives online.
            if (!activity.noInternet) {
                if (shouldShowChatIcon) {
                    SessionManager.getInstance().eventBus().publish(ChatEnabledEvent())
                } else {
                    SessionManager.getInstance().eventBus().publish(ChatDisabledEvent())
                }
            }
        }

        @JvmStatic
        fun onStudentCount(metaData: HybridSessionStudentCount?) {
            val studentCount = metaData?.data?.activeStudents

            AppLogger.d("##", "count: $studentCount")
            // A null payload publishes nothing. The event's first argument is always 0.
            metaData?.let {
                SessionManager.getInstance().eventBus().publish(StudentCountEvent(0, it.data.activeStudents))
            }
        }

        @JvmStatic
        fun observeParticipantCount(activity: LiveSessionActivity, participantCount: Int?) {
            AppLogger.d(TAG, "observeParticipantCount: $participantCount")
            // The label is written 2000 ms after the call. On the poll and tutor paths,
            // participantCount must be non-null.
            activity.runDelayed({
                if (activity.mLiveSessionViewModel.isPollActiveOf()) {
                    val participantCountView = activity.binding?.playerControls?.tvParticipantCount
                    participantCountView?.text =
                        activity.mLiveSessionViewModel.formatCount(participantCount!!, 1)
                } else {
                    if (activity.isTutor()) {
                        // the tutor is not counted as a participant
                        val visiblePeopleCount = participantCount!!
                        // The tutor is taken out of the count, and the result never goes below
                        // zero. For example, 5 shows "4", while 1 or 0 shows "0".
                        if (visiblePeopleCount <= 1) {
                            activity.binding?.playerControls?.tvParticipantCount?.text = "0"
                        } else {
                            activity.binding?.playerControls?.tvParticipantCount?.text =
                                (visiblePeopleCount - 1).toString()
                        }
                    } else {
                        activity.binding?.playerControls?.tvParticipantCount?.text =
                            participantCount.toString()
                    }
                }
            }, 2000L)
        }

        @JvmStatic
        fun onChatVisibility(activity: LiveSessionActivity, visible: Boolean?) {
            if (visible != null) {
                if (visible) {
                    activity.showChatFragment()
                } else {
                    activity.hideChatFragment()
                }
            }
        }

        @JvmStatic
        fun onHmsErrorRetry(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            // This runs on the main thread in the activity's lifecycle scope, so it is dropped if
            // the activity is destroyed first. The flags are set, then after a 1 s wait the dialog
            // is dismissed before exit and cleanup.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                setHandRaiseClicked(activity, true)
                setSessionStarted(activity, false)
                delay(1000)
                dialog?.dismiss()
                activity.handleSessionExit()
                activity.performCleanUp2(0L)
            }
        }

        @JvmStatic
        fun onHmsErrorExit(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // The connection-error toast is not shown while isAiActive is true.
                if (!isAiActive(activity)) {
                    activity.showToast(R.string.connection_error)
                }
                setHandRaiseClicked(activity, false)
                setSessionStarted(activity, true)
                // The same 1 s wait as the retry path comes before the dialog is dismissed and the
                // session is closed.
                delay(1000)
                dialog?.dismiss()
                closeSession(activity)
            }
        }

        @JvmStatic
        fun onFallbackAlertPositive(
            activity: LiveSessionActivity,
            dialog: DialogInterface?,
            which: Int
        ) {
            activity.logDialogClick(9, "setPositiveButton")
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // The status flag is set on the main thread. Nothing happens if getStateHolder
                // returns null.
                activity.mLiveSessionViewModel.getStateHolder()?.updateStatusLiveData?.value = true
            }
        }

        @JvmStatic
        fun onPublishStarted(message: String?) {
            AppLogger.d(TAG, "onPublishStarted: $message")
            // A null message leaves the session state unchanged.
            message?.let {
                SessionManager.getInstance().updateSessionState(false, 154, it)
            }
        }

        @JvmStatic
        fun onHmsEndRetry(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            // Unlike onHmsErrorRetry, this exits and cleans up with no delay and without changing
            // the hand-raise or session-started flags.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                dialog?.dismiss()
                activity.handleSessionExit()
                activity.performCleanUp2(0L)
            }
        }

        @JvmStatic
        fun onHmsEndExit(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.syncMediaState()
            }
        }

        @JvmStatic
        fun onNegativeButton(activity: LiveSessionActivity, dialogInterface: DialogInterface?, i: Int) {
            activity.logDialogClick(10, "setNegativeButton")
            activity.performCleanUp2(0L)
        }

        @JvmStatic
        fun onScreenChanged(activity: LiveSessionActivity, screenType: String?) {
            // Matching is by exact string, so any other screen name only dismisses the progress
            // timer fragment.
            if (screenType == "ChatFragment") {
                activity.hideChatFragment()
            } else if (screenType == "RoomFragment") {
                activity.binding?.ivRoomIcon?.hide()
            }
            // This runs for every screen change, whatever the screen type.
            activity.dismissProgressTimerFragment()
        }

        @JvmStatic
        fun onLayoutChanged(activity: LiveSessionActivity, currentLayout: String?) {
            // The player controls are hidden on any layout change, whatever the value of
            // currentLayout.
            activity.binding?.playerControls?.root?.hide()
        }

        @JvmStatic
        fun onDelayedAction(activity: LiveSessionActivity) {
            activity.Ik()
        }

    }

    fun buildDashMediaSource(dashUri: Uri): DashMediaSource {
        AppLogger.d(TAG, "buildDashMediaSource: ")

        // The item is built from the URI alone. The source reads it through the factory from
        // getDataSourceFactory.
        val mediaItem = MediaItem.Builder().setUri(dashUri).f(0L).build()
        return DashMediaSource.Factory(getDataSourceFactory()).createMediaSource(mediaItem)
    }

}
