package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import analytics.LiveErrorType
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import databinding.LiveSessionBinding
import helpers.ActivityUtils
import helpers.AppLogger
import hms.HmsSdkHolder
import live.hms.video.sdk.HMSUpdateListener
import me.toptas.fancyshowcase.FocusShape
import org.json.JSONObject
import session.SessionManager
import utils.ViewUtils
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSource.Factory, HMSUpdateListener, View.OnClickListener {

    var isPaused = false
    var isTutor = false
    var binding2: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    lateinit var simpleExoplayer: ExoPlayer
    var pendingMessages: MutableList<String> = ArrayList()
    var isAgora: Int? = -1

    fun showTutorialShowcase() {
        // When the overview showcase is already showing, nothing is queued and the activity is
        // only marked paused.
        if (!showOverviewShowcase()) {
            val check = View.OnClickListener { onShowcaseNextClick(this, it) }
            val cross = View.OnClickListener { onShowcaseSkipClick(this, it) }

            val onDismiss = ShowcaseCompletionHandler()
            if (isTutor) {
                val overviewListener = object : rx.e_2 {
                    override fun a(view: View) {
                        showActionButton(view, getString(R.string.openvidu_showcase_tutor_overview_title), getString(R.string.openvidu_showcase_student_overview_desc1), getString(
                            R.string.openvidu_showcase_tutor_overview_desc2),
                            getString(R.string.skip),  getString(R.string.fancyshowcase_overview_cta2), check, cross)
                    }
                }
                // A null view gives the overview step no anchor; the queue order follows the order
                // of these calls.
                showFancyShowCase(null, getString(R.string.openvidu_showcase_tutor_overview_id), overviewListener, onDismiss)
                val rotateListener = object : rx.e_2 {
                    override fun a(view: View) {
                        showActionButton(view, getString(R.string.openvidu_showcase_tutor_rotate_title), getString(R.string.openvidu_showcase_tutor_rotate_desc1), getString(
                            R.string.openvidu_showcase_tutor_rotate_desc2),
                            null, getString(R.string.label_next), null, cross)
                    }
                }
                // Only the tutor flow has the rotate step.
                showFancyShowCase(binding2?.layoutControls?.ivRotate, getString(R.string.openvidu_showcase_tutor_rotate_id), rotateListener, onDismiss)
                val chatListener = object : rx.e_2 {
                    override fun a(view: View) {
                        showActionButton(view, getString(
                            R.string.chat), getString(R.string.openvidu_showcase_tutor_chat_desc1), getString(
                            R.string.openvidu_showcase_tutor_chat_desc2),
                            null, getString(R.string.label_next), null, cross)
                    }
                }
                showFancyShowCase(binding2?.tvChat, getString(R.string.openvidu_showcase_tutor_chat_id), chatListener, onDismiss)
                val signalListener = object : rx.e_2 {
                    override fun a(view: View) {
                        showActionButton(view, getString(
                            R.string.openvidu_showcase_tutor_signal_title), getString(R.string.openvidu_showcase_tutor_signal_desc1), getString(
                            R.string.openvidu_showcase_tutor_signal_desc2),
                            null, getString(R.string.label_next), null, cross)
                    }
                }
                showFancyShowCase(binding2?.layoutControls?.tvSignal, getString(R.string.openvidu_showcase_tutor_signal_id), signalListener, onDismiss, FocusShape.ROUNDED_RECTANGLE)
                // Built but never queued
                val roomListener = object : rx.e_2 {
                    override fun a(view: View) {
                        showActionButton(view, getString(
                            R.string.room), getString(R.string.openvidu_showcase_tutor_room_desc1), getString(R.string.openvidu_showcase_tutor_room_desc2),
                            null, getString(R.string.finish), null, cross)
                    }
                }
            }
            else {
                val overviewListener = object : rx.e_2 {
                    override fun a(view: View) {
                        showActionButton(view, getString(R.string.openvidu_showcase_tutor_overview_title), getString(R.string.openvidu_showcase_student_overview_desc1), getString(R.string.openvidu_showcase_tutor_overview_desc2),
                            getString(R.string.skip),  getString(R.string.fancyshowcase_overview_cta2), check, cross)
                    }
                }
                showFancyShowCase(null, getString(R.string.openvidu_showcase_student_overview_id), overviewListener, onDismiss)
                val chatListener = object : rx.e_2 {
                    override fun a(view: View) {
                        showActionButton(view, getString(R.string.chat), getString(R.string.openvidu_showcase_student_chat_desc1), getString(R.string.openvidu_showcase_student_chat_desc2),
                            null, getString(R.string.label_next), null, cross)
                    }
                }
                showFancyShowCase(binding2?.tvChat, getString(R.string.openvidu_showcase_student_chat_id), chatListener, onDismiss)
                val signalListener = object : rx.e_2 {
                    override fun a(view: View) {
                        showActionButton(view, getString(
                            R.string.openvidu_showcase_tutor_signal_title), getString(R.string.openvidu_showcase_tutor_signal_desc1), getString(
                            R.string.openvidu_showcase_tutor_signal_desc2),
                            null, getString(R.string.finish), null, cross)
                    }
                }
                // The student flow anchors on ivSignal, while the tutor flow anchors on tvSignal.
                showFancyShowCase(binding2?.layoutControls?.ivSignal, getString(R.string.openvidu_showcase_student_signal_id), signalListener, onDismiss, FocusShape.ROUNDED_RECTANGLE)
            }
            // The queue starts only after every step for the chosen role has been added.
            startQueue()
        }
        else {
            isPaused = true
        }
    }

    fun hideStudentLoaders(){
        AppLogger.d("@@LiveSessionActivity", "hideLiveClassStudentLoader: ")
        // Each loader is hidden only if the binding and that layout exist.
        binding2?.layoutLiveLoader?.root?.let { ViewUtils.hide(it) }
        binding2?.layoutWaitingLoader?.root?.let { ViewUtils.hide(it) }
        binding2?.layoutJoiningLoader?.root?.let { ViewUtils.hide(it) }
    }

    fun updateSessionTime(time: String) {
        try {
            val timeSplit = time.split(":")
            val minute = timeSplit[0].trim().toInt()
            val second = timeSplit[1].trim().toInt()
            val oSecond = (minute * 60) + second
            // Checks fire on every 5-second mark except whole minutes, e.g. "02:35" gives 155 and
            // is checked, while "03:00" gives 180 but is skipped because second is 0.
            if (second != 0 && oSecond % 5 == 0) {
                // The display can refresh several times within one second, so the stored value
                // keeps the participant check to once per mark.
                if (mLiveSessionViewModel.getLastCheckedTime() != oSecond) {
                    mLiveSessionViewModel.setLastCheckedTime(oSecond)
                    // One or fewer participants means nobody besides this user is present, so the
                    // tutor is offered to end the session.
                    if (SessionManager.getInstance().getParticipants().size <= 1) {
                        AppLogger.d("@@LiveSessionActivity", "monitorSessionPeriodically: no-attendees")
                        showEndSessionDialog()
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.error("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    /**
     *@param: togg - show toast or not
     */
    fun reportPlayerError(error: ExoPlaybackException, togg: Boolean) {
        AppLogger.d("@@LiveSessionActivity", "reportError")
        if (togg) {
            // The shown code is "10" followed by the exception type, e.g. a renderer error (type
            // 1) shows "101".
            toast(getString(R.string.label_error_live_error, "10${error.type}"))
        }

        val map = HashMap<String, Any>()
        map["class_started"] = mLiveSessionViewModel.isClassStarted()
        // A null isAgora is reported as -1 so the key is always present.
        map["is_agora"] = isAgora ?: -1

        // Streaming state is only added when the SDK and the room state both exist.
        HmsSdkHolder.getSdk()?.room?.hlsStreamingState?.let {
            map["hms_streaming_state"] = it.running
        }
        val stackTrace = Log.getStackTraceString(error)
        AppLogger.d("@@LiveSessionActivity", "2. stackTrace: $stackTrace")
        JSONObject().apply {
            put("stackTrace", stackTrace)
            map["exception"] = this
        }
        // Each typed accessor is only read inside its own branch, because ExoPlaybackException
        // throws if the accessor does not match the type.
        when(error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                map["error_type"] =LiveErrorType.EXO_ERR_TYPE_SOURCE.name
                // A null message or cause becomes the text "null" rather than being left out.
                map["ex_msg"] = error.sourceException.message.toString()
                map["ex_c_msg"] = error.sourceException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                map["error_type"] =LiveErrorType.EXO_ERR_TYPE_RENDERER.name
                map["ex_msg"] = error.rendererException.message.toString()
                map["ex_c_msg"] = error.rendererException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                map["error_type"] =LiveErrorType.EXO_ERR_TYPE_UNEXPECTED.name
                map["ex_msg"] = error.unexpectedException.message.toString()
                map["ex_c_msg"] = error.unexpectedException.cause?.message.toString()
            }
            ExoPlaybackException.TYPE_REMOTE -> {
                map["error_type"] =LiveErrorType.EXO_ERR_TYPE_REMOTE.name
                map["ex_msg"] = error.message.toString()
                map["ex_c_msg"] = error.cause?.message.toString()

            }
        }
        Analytics.logEvent("live_error",
            map, this)
        ActivityUtils.logException(error)
    }

    fun updateTimeDisplay(time: String) {
        if (!mLiveSessionViewModel.isTimerHidden()) {
            binding2?.layoutControls?.tvTimer?.text = time
        }
        // Only the tutor runs the no-attendee check, and only until monitoring is stopped; the
        // controls check below runs for everyone.
        if (isTutor && !mLiveSessionViewModel.isMonitoringStopped()) {
            updateSessionTime(time)
        }
        monitorSessionTime(time)
    }

    fun hideMicStatus(){
        AppLogger.d("@@LiveSessionActivity", "hideMicStatus: ")
        // Applies only to a student whose mic is disabled; the icon is hidden, made unclickable
        // and set to the off state.
        if (isTutor.not() && mLiveSessionViewModel.isMicEnabled().not()) {
            AppLogger.d("@@LiveSessionActivity", "hideMicStatus: inside")
            // Posted with no delay so the view changes run after the current work rather than
            // inline.
            runDelayed({
                binding2?.layoutControls?.ivMic?.let {
                    ViewUtils.hide(it)
                }
                binding2?.layoutControls?.ivMic?.isClickable = false
                binding2?.layoutControls?.ivMic?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))

            }, 0)
        }
    }

    /**
     *  Hides the controls layout on every fifth second that differs from the last checked time.
     */
    fun monitorSessionTime(time: String) {
        try {
            val timeSplit = time.split(":")
            // Reads the third colon-separated part, so the time must have at least three parts;
            // otherwise the exception is caught and logged and the controls stay visible.
            val second = timeSplit[2].trim().toInt()
            if (second % 5 == 0 && mLiveSessionViewModel.getLastCheckedTime() != second) {
                binding2?.layoutControls?.root?.let { ViewUtils.hide(it) }
            }
        } catch (e: Exception) {
            AppLogger.error("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    fun requestPendingPermissions() {
        val permissions = pendingMessages.toTypedArray()
        // Request code 16 must match the code checked where the permission result is handled.
        ActivityCompat.requestPermissions(this, permissions, 16)
    }

    fun reportPlaybackPosition() {
        // The player is lateinit, so this does nothing before it has been created.
        if (::simpleExoplayer.isInitialized) {
            val playWhenReady = simpleExoplayer.playWhenReady
            val currentWindow = simpleExoplayer.currentWindowIndex
            // contentPosition is in milliseconds; toInt keeps it exact only up to Int.MAX_VALUE
            // ms, about 24.8 days.
            val playbackPosition = simpleExoplayer.contentPosition.toInt()

            pw.h_2.c(0, playbackPosition)
        }
    }
}
