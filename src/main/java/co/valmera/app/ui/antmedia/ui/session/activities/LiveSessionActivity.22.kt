package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.EventTracker
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSourceFactory
import androidx.media3.datasource.e_2
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import animation.FloatingAnimator
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import data.DataManager
import events.PlaybackStartedEvent
import hms.HmsSdkHolder
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import logging.AppLogger
import session.SessionManager
import utils.ViewUtils
import viewmodel.LiveSessionViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSource.Factory, HMSUpdateListener, View.OnClickListener {


    var sessionId: String? = null
    /**
     * -1 means no live session id was supplied.
     */
    private var liveSessionId: Int = -1
    /**
     * -1 means unset. A new session ("0") may set it from PARAM_ENTITY_ID, and PARAM_LIST may
     * override it.
     */
    private var entityId: Int = -1
    private var whoCalledMe: String? = null
    private var isPollActive: Boolean = false
    var isPaused: Boolean = false
    private var isTutor: Boolean = false
    private var controlsLayout: LinearLayout? = null
    private var tvTitle: TextView? = null
    private var tvSubtitle: TextView? = null


    @Inject
    lateinit var dataManager: DataManager


    @Inject
    lateinit var mEventTracker: EventTracker
    var screenType: String? = null


    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isPlaying=false
    private var hidePending = false
    private var isHandRaised = false
    private var isCallEnded: Boolean = false
    private var isMicEnabled: Boolean = false
    private var floatingContainer = false
    private var countDownTimer2: CountDownTimer? = null
    private var lastStatsTime: Long = 0L

    private var hasJoinedSession = false


    /**
     * 7000 ms, so controls stay visible for 7 seconds.
     */
    private var controlsHideDelayMs: Long = 7000L
    private var currentMessage = ""

    private var isTrialClass: Boolean? = false
    private var isAgora: Int? = -1
    private var sessionTitle = ""
    private var cameraFacingIndex = -1
    private var classParams: ParamList = ParamList()


    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {

        AppLogger.d(
            "@@LiveSessionActivity",
            "onTrackUpdate: source: ${track.source}; type: ${type.name}; id: ${track.trackId}; peer: ${peer.name}"
        )

        // Tutors handle track updates here. Learners hand them to trackUpdateAction, posted
        // through runDelayed with no delay.
        if (isTutor) {
            // The peer is matched by customerUserID against hmsUniqueID. With no match, mute and
            // unmute updates change nothing.
            val participants =
                SessionManager.getInstance().getParticipants().find { peer.customerUserID == it.hmsUniqueID }


            when (type) {
                HMSTrackUpdate.TRACK_ADDED -> {
                    AppLogger.d("@@LiveSessionActivity", "onTrackUpdate: Track_Added for Tutor")

                    // Only the local peer's "regular" track is drawn on the local renderer. Tracks
                    // from other sources are not attached here.
                    if (peer is HMSLocalPeer && track.source == "regular") {
                        runDelayed(
                            {
                                localVideoTrack = (peer as HMSLocalPeer).videoTrack
                                binding?.localVideoRenderer?.let { localVideoTrack?.addSink(it) }
                            },
                            0L
                        )
                    }
                }

                HMSTrackUpdate.TRACK_MUTED -> {

                    participants?.isMuted=true
                    participants?.let {
                                mLiveSessionViewModel.updateParticipant(
                                    it
                                )
                            }

                }

                HMSTrackUpdate.TRACK_UNMUTED -> {

                    participants?.isMuted=false
                    participants?.let { mLiveSessionViewModel.updateParticipant(it) }

                }

                else -> {}
            }
        } else {

            val trackUpdateAction = trackUpdateAction(type, peer, this, track)
            runDelayed(trackUpdateAction, 0L)
        }
    }


    fun createNetworkErrorDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .f(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { di, _ ->
                retryNetwork() ; startRtcSpeedTest()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->

               logEvent("@@LiveActivity","networkErrorDialog")
            }
            .b(false)
            .create()
    }

    fun observeParticipantCount() {
        AppLogger.d("@@LiveSessionActivity", "observeParticipantCount: ")

        // The displayed count leaves out one participant, so 5 shows "4". Trial classes and a
        // count of exactly 1 show the check() value instead. A count of 0 leaves the display
        // unchanged.
        mLiveSessionViewModel.getParticipantCount().observe(this) {
            if (it > 0) {
                if (isTrialClass == true && it > 1) {
                    presentInSession(CommonUtil.ExtraUtils.check())
                } else if (isTrialClass != true && it > 1) {
                    presentInSession("${it - 1}")
                } else {
                    presentInSession(CommonUtil.ExtraUtils.check())
                }
            }

        }
    }

    fun startFloatingAnimation() {

        // The watermark and floating view run only for learners.
        if (!isTutor)
        CoroutineScope(Dispatchers.Main).launch {

            if (ViewUtils.isTrue(mLiveSessionViewModel.isWatermarkTextEnabled())) {
                binding?.tvWatermarkName?.text = getUserName()
                // The secondary contact is used only when the primary one is null.
                binding?.tvWatermarkContact?.text = dataManager.getPrimaryContact() ?: dataManager.getSecondaryContact()
                binding?.llWatermarkText?.visibility = View.VISIBLE
                binding?.llFloatingView?.visibility = View.VISIBLE
            }

            var waterMarkUrl: String?

            if (ViewUtils.isTrue(mLiveSessionViewModel.getOrganizationDetails()?.isWatermarkImg)) {
                mLiveSessionViewModel.getOrganizationDetails().also {
                    waterMarkUrl =
                        if (it != null && !it.waterMarkUrl.isBlank()) it.waterMarkUrl else it?.appIconUrl

                }

                if (ViewUtils.isNotNullOrEmpty(waterMarkUrl)) {
                    binding?.ivWatermark?.let {
                        Glide.with(this@LiveSessionActivity)
                            .load(waterMarkUrl)
                            .into(it)
                    }
                } else {
                    binding?.ivWatermark?.let {
                        Glide.with(this@LiveSessionActivity)
                            .load(
                                R.mipmap.ic_launcher
                            ).into(it)
                    }
                }

                // 130 of 255 draws the watermark at about 51% opacity.
                binding?.ivWatermark?.imageAlpha = 130
                binding?.ivWatermark?.visibility = View.VISIBLE
                binding?.ivWatermark?.let {
                    Glide.with(this@LiveSessionActivity)
                        .load(dataManager.getWatermarkImageUrl())
                        .into(it)
                }
            }

            FloatingAnimator.start(
                this@LiveSessionActivity,
                binding?.flFloatingContainer,
                binding?.llFloatingView,
                this@LiveSessionActivity.lifecycleScope
            )
        }
    }


    val dataSourceFactory: e_2.a_2 by lazy {
        DefaultDataSourceFactory(this, "ds-exoplayer-new")
    }

    fun startPlayback(exoPlayerURL: String) {
        AppLogger.d("@@LiveSessionActivity", "startPlayback: exoPlayerURL: $exoPlayerURL")
        // Runs on the main thread in the activity's lifecycle scope. PlaybackStartedEvent is
        // posted last, after the loader is hidden and the session state is reset.
        lifecycleScope.launch(Dispatchers.Main) {
            setPollQuestion(exoPlayerURL)
            mLiveSessionViewModel.setPlayerActive(true)
            showAlertDialog()
            updateLiveTimer()
            binding?.llLoader?.visibility = View.GONE
            binding?.tvLoaderMessage?.visibility = View.GONE
            setupMediaSession()
            resetSessionState()
            SessionManager.getInstance().getEventBus().post(PlaybackStartedEvent())
        }

    }


    /**
     * Tutors get hardware echo cancellation only when the view model enables it, plus video with
     * auto resize disabled. Learners get audio settings only, with hardware echo cancellation off.
     */
    fun buildTrackSettings(): HMSTrackSettings {
        return if (isTutor) HMSTrackSettings.Builder()
            .audio(
                HMSAudioTrackSettings.Builder()
                    .setUseHardwareAcousticEchoCanceler(isTutor && mLiveSessionViewModel.isEchoCancellationEnabled())
                    .build()
            )
            .video(HMSVideoTrackSettings.Builder().disableAutoResize(true).build())
            .build()
        else HMSTrackSettings.Builder()
            .audio(
                HMSAudioTrackSettings.Builder().setUseHardwareAcousticEchoCanceler(false).build()
            )
            .build()
    }

    fun observeStats() {
        AppLogger.d("@@LiveSessionActivity", "observeStats: ")
        // Tutors, RTC sessions and PC sessions read RTC stats. Every other session reads player
        // stats.
        if (isTutor || mLiveSessionViewModel.isRtcSession() || mLiveSessionViewModel.isPcSession())
            registerRtcStatsObserver()
        else
            setupPlayerStats()
    }

    fun startHideTimer() {
        // Fires once after 3000 ms and clears the hand-raise state. The 1000 ms ticks do nothing.
        countDownTimer2 = object : CountDownTimer(3000, 1000) {
            override fun onTick(p0: Long) {}
            override fun onFinish() {
                setHandRaiseState(false)

            }
        }.start()
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        return DefaultMediaSourceFactory(this)
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        return DefaultMediaSourceFactory(this)
    }


    fun getIntentData() {
        AppLogger.d("@@LiveSessionActivity", "getIntentData: ")
        mLiveSessionViewModel.setPcSession(intent.getBooleanExtra("PARAM_PC_SESSION", false))
        mLiveSessionViewModel.setSessionMode(mLiveSessionViewModel.getSessionMode())

        sessionId = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        // A missing caller becomes an empty string, never null.
        whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        // -1 when the extra is absent. It goes to the view model first, because HmsSdkHolder reads
        // it back from there.
        isAgora = intent.getIntExtra("PARAM_IS_AGORA", -1)
        mLiveSessionViewModel.setAgoraType(isAgora)
        HmsSdkHolder.setAgoraType(mLiveSessionViewModel.getAgoraType())

        // Only an explicit "0" reads entity id, type and title from the extras. A null id becomes
        // "0" after this check, so those extras are skipped for it.
        if (sessionId.equals("0")) {
            entityId = intent.extras?.getInt("PARAM_ENTITY_ID") ?: 0
            mLiveSessionViewModel.setSessionType(intent.extras?.getInt("PARAM_TYPE") ?: 0)
            sessionTitle = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else if (sessionId == null) sessionId = "0"

        // The extra is used only when non-empty and not the text "null", and it must then be
        // numeric, since toInt() throws otherwise. If skipped, liveSessionId stays -1.
        if (ViewUtils.isNotNullOrEmpty(intent.getStringExtra("LIVE_SESSION_ID")) && intent.getStringExtra(
                "LIVE_SESSION_ID"
            ) != "null"
        ) {
            liveSessionId = intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1
        }

        mLiveSessionViewModel.getMetaDataValues().cam = intent.getBooleanExtra("PARAM_VIDEO_TYPE", true)
        mLiveSessionViewModel.getMetaDataValues().mic = intent.getBooleanExtra("PARAM_MIC_TYPE", true)
        // Bundle.getInt gives 0 for a missing key, and the elvis gives 0 when there are no extras.
        cameraFacingIndex = intent.extras?.getInt("PARAM_CAMERA_TYPE") ?: 0
        intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        setSessionToken(dataManager.getUserId().toString())

        screenType = intent.getStringExtra("PARAM_SCREEN_TYPE")

        // Runs after the plain extras, so a usable PARAM_LIST overrides liveSessionId, entityId
        // and sessionTitle set above. A null or literal "null" string keeps the earlier values.
        val paramString = intent.getStringExtra("PARAM_LIST")
        if (paramString != null && paramString != "null" && paramString.isNotEmpty()) {
            classParams = Gson().fromJson(paramString, ParamList::class.java)
            classParams.sessionId?.let { liveSessionId = it }
            // Only the first entity id is used. A null list gives -1.
            entityId = classParams.entityIds?.get(0)?.toInt() ?: -1
            sessionTitle = classParams.entityName.toString()

        }


    }


}
