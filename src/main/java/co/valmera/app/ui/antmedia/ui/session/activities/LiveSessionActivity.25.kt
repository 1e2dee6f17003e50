package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import d9.hide
import d9.show
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import mg.AppLogger
import n5.HmsSdkHolder
import s5.LiveSessionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSource.Factory, HMSUpdateListener, View.OnClickListener {

    var isPaused = false
    var sessionId: String? = null
    var isTutor: Boolean = false

    var isFullScreen2 = false
    var isLandscape = false
    private var hasJoinedSession = false
    var bottomControls: LinearLayout? = null
    var createdPoll: CreatedPollData? = null

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private val pendingMessages: MutableList<String> = mutableListOf()

    /**
     * Labels each option "A.", "B.", … in list order (65 is 'A'), then copies in the matching
     * result's percent and selection. Options with no matching result keep their previous values.
     */
    fun setPollResult(pollResult: ArrayList<PollResultData>) {
        var tempIndex = 65
        // With no results, this fills the caller's list with one zero entry per option, keyed by
        // its position as a string.
        if (pollResult.size == 0) {
            createdPoll?.optionList?.forEachIndexed { index, _ ->
                pollResult.add(
                    PollResultData(
                        index = index.toString(),
                        percent = 0.0f,
                        selection = 0
                    )
                )
            }
        }
        createdPoll?.optionList?.forEach { optionData ->
            val optionName = "${tempIndex.toChar()}."
            optionData.name = optionName
            val findPoll: PollResultData? = pollResult.find { pollResultData -> pollResultData.index == optionData.index }
            findPoll?.let {
                optionData.percent = findPoll.percent
                optionData.selection = findPoll.selection
            }
            tempIndex++
        } ?: return
        getPollsFragment().setSubmitEnabled(false)
        // Submits the relabelled poll with the flag set to true after disabling the submit
        // control.
        mLiveSessionViewModel.submitPoll(createdPoll, true)
        Log.i("@@LiveSessionActivity", "setPollResult: Poll Result Data ==> $createdPoll")
    }

    // Switches the student to HLS unless the session is already on zero-lag
    fun switchStudentToHls() {
        AppLogger.d("@@LiveSessionActivity", "switchStudentToHls: zeroLag?: ${mLiveSessionViewModel.isZeroLag()}")
        // Nothing happens on zero-lag sessions. Otherwise the stream is marked inactive and the
        // mic status is hidden before the switch.
        if (!mLiveSessionViewModel.isZeroLag()) {
            mLiveSessionViewModel.setStreamActive(false)
            startStreamSwitch()
            hideMicStatus()

            // The rejoin check and view changes run inside the runDelayed callback, not inline.
            runDelayed({
                if (mLiveSessionViewModel.shouldRejoin())
                    updateStreamState(true)

                //show the image view and hide the text view
                binding?.playerControls?.imageView?.let { show(it) }
                binding?.playerControls?.textView?.let { hide(it) }
                //show rejoin text view
                binding?.rejoinText?.let { show(it) }
                //change rejoin text view text to rejoining the live session
                binding?.rejoinText?.text = getString(R.string.rejoining_the_live_session)
            }, 0)
        }
    }

    fun isPausedState() = isPaused

    /**
     * True while a hand raise is requested or accepted.
     */
    fun isHandRaiseActive() =
        (mLiveSessionViewModel.handRaiseState.value == HandRaiseState.HR_REQ ||
                mLiveSessionViewModel.handRaiseState.value == HandRaiseState.HR_ACC)

    /*Fetches the poll and its results from the tutor's metadata in case of re-join*/
    fun setPollResultOnReJoin() {
        AppLogger.d("@@LiveSessionActivity", "setPollResultOnReJoin: called")
        val sdk = HmsSdkHolder.getHmsSdk()
        // Only the first peer whose role name equals "tutor", ignoring case, is used. With no SDK,
        // no tutor or empty metadata, nothing is restored.
        val tutors = sdk?.peers?.filter { peer ->
            peer.hmsRole.name.equals(
                "tutor",
                true
            )
        }
        val tutor: HMSPeer? = tutors?.getOrNull(0)
        AppLogger.d(
            "@@LiveSessionActivity",
            "Peer Name: ${tutor?.name} || Peer Role: ${tutor?.hmsRole?.name} || metaData: ${tutor?.metadata}"
        )


        // A parse failure is only logged. If updatePollResults throws, showPoll has already run,
        // so the poll can be shown without its results.
        tutor?.metadata?.takeIf { it.isNotEmpty() }?.let { metaString ->
            try {
                val metaData = Gson().fromJson(metaString, HMSMetaData::class.java)

                showPoll(metaData.poll, false)

                // Poll results are not restored in landscape.
                metaData.pollResults?.takeIf { !isLandscape }?.let {
                    updatePollResults(it)
                }
            } catch (e: Exception) {
                AppLogger.e("@@LiveSessionActivity", "setPollResultOnReJoin: ERROR: ${e.message}")
            }
        }
    }

    /*This is a function to switch a student's view to zero-lag */
    fun switchStudentViewToZeroLagLive() {
        AppLogger.d("@@LiveSessionActivity", "switchStudentViewToZeroLagLive: ")
        // Does nothing while isFullScreen2 is set.
        if (!isFullScreen2) {
            // Launched on the main dispatcher so the timer stop and view changes run on the UI
            // thread from any calling thread.
            lifecycleScope.launch(Dispatchers.Main) {
                stopPollTimer()

                //show image view, hide text view
                binding?.playerControls?.imageView?.let { show(it) }
                binding?.playerControls?.textView?.let { hide(it) }
                //show rejoin text view
                binding?.rejoinText?.let { show(it) }
            }
        }
    }

    fun updateState(state: Int, fromMethod: String) {
    }

    fun onTimeUpdate(time: Long) {
    }

    companion object {
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isFromDeeplink: Boolean,
            isFromExitingSession: String? = null,
            whoCalledMe: String,
            isTrial: Boolean? = false,
            isAgora: Int?,
            list: String? = null,
            screenStatus: String? = null,
            videoType: Boolean? = true,
            micType: Boolean? = true,
            cameraType: Int? = null,
            isFromPendingSession: Boolean? = false,
            accessScope: Int = AppConstants.AccessScope.BATCH.value,
            shouldUseNewServices: Boolean,
        ): Intent {
            // Each extra key must match the key the activity reads back. accessScope defaults to
            // the BATCH scope value.
            return Intent(context, LiveSessionActivity::class.java)
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isFromDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", isFromExitingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrial)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_LIST", list)
                .putExtra("PARAM_SCREEN_TYPE", screenStatus)
                .putExtra("PARAM_VIDEO_TYPE", videoType)
                .putExtra("PARAM_MIC_TYPE", micType)
                .putExtra("PARAM_CAMERA_TYPE", cameraType)
                .putExtra("PARAM_PC_SESSION", isFromPendingSession)
                .putExtra("PARAM_TYPE", accessScope)
                .putExtra("PARAM_NEW_SERVICES_ENABLED", shouldUseNewServices)
        }

    }

    override fun getSupportedTypes(): IntArray {
        // This factory declares no supported content types.
        return intArrayOf()
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
        //Do nothing
    }
}
