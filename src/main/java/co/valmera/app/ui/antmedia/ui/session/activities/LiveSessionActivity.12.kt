package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.ui.antmedia.ui.session.newLive.NewProgressTimerFragment
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import databinding.LiveSessionBinding
import extensions.fadeOut
import extensions.hide
import extensions.show
import hms.HmsSdkHolder
import kotlinx.coroutines.launch
import live.hms.stats.PlayerEventsCollector
import live.hms.stats.PlayerStatsListener
import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStatsModel
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import logging.AppLogger
import pq.h_2
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSource.Factory,
    HMSUpdateListener, View.OnClickListener {

    /**
     * Nullable so every access goes through ?. and calls made after the binding is cleared do
     * nothing.
     */
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isPlaying = false
    private var hasJoinedSession = false
    var isFullScreen2: Boolean = false
    private var isPaused = false
    private var isChatEnabled: Boolean = false
    private var isTutorMode = false
    private var hidePending = false

    private var cta2TextView: TextView? = null
    /**
     * 7000 ms, so controls hide 7 seconds after the delayed task is scheduled.
     */
    private var controlsHideDelayMs = 7000L

    lateinit var simpleExoplayer: ExoPlayer
    var defaultStreamUrl = ""
    lateinit var playerEventsCollector: PlayerEventsCollector
    private var pendingMessages = mutableListOf<String>()
    private var lastStatsTime = 0L

    private fun showHideSessionControls() {
        AppLogger.d("@@LiveSessionActivity", "showHideSessionControls: ")
        if (binding?.playerControls?.root?.getVisibility() == View.VISIBLE) {
            binding?.playerControls?.root?.setVisibility(View.GONE)
            binding?.playerControls?.titleText?.fadeOut()
            binding?.bottomControls?.root?.hide()

        } else {
            binding?.playerControls?.root?.setVisibility(View.VISIBLE)
            binding?.playerControls?.root?.setVisibility(View.VISIBLE)
            binding?.playerControls?.titleText?.show()

            if (binding?.bottomControls?.root?.getVisibility() == View.VISIBLE)
                binding?.bottomControls?.root?.show()

        }
    }

    /**
     * Only a tutor changes the icon, toast, SDK and view model state; for everyone else only
     * micToggle follows isEnabled.
     */
    private fun updateMicState(isEnabled: Boolean) {

        // Check whether this is tutor
        if (isTutorMode) {
            if (isEnabled) {
                binding?.playerControls?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_mic,
                        theme
                    )
                )

                showGenericCustomToast(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
            } else {
                binding?.playerControls?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_mic_off,
                        theme
                    )
                )

                showGenericCustomToast(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
            }
            // The status text is rebuilt from the current camera state on every mic change.
            setStatusText(getTurnedOffMessage(mLiveSessionViewModel.getSessionMeta().cam, true))
            HmsSdkHolder.setMicEnabled(isEnabled)
            mLiveSessionViewModel.setMicEnabledState(isEnabled)
        }

        // micToggle is visible exactly when the mic is off, for every role.
        if (isEnabled) binding?.micToggle?.hide() else binding?.micToggle?.show()
    }

    private fun hideVideoBottomTopViews() {
        AppLogger.d("@@LiveSessionActivity", "hideVideoBottomTopViews: ")
        // While hidePending is set, further calls schedule nothing, so only one delayed run is
        // queued at a time.
        if (!hidePending) {
            hidePending = true
            runDelayed({
                val backstackcount = supportFragmentManager.backStackEntryCount
                // The first branch runs when a fragment is on the back stack, the session is live,
                // or the bitrate popup is showing; the isInitialized check avoids touching
                // bitratePopupMenu before it is assigned.
                if (backstackcount > 0 || this.isSessionLive() ||
                    (::bitratePopupMenu.isInitialized && bitratePopupMenu.root.isShowing)
                ) {
                    if (hasActiveVideo()) {
                        if (mLiveSessionViewModel.isAutoJoinPending() == false) {
                        } else {
                            this.refreshVideoView()
                        }
                    }
                    // Muted state is cleared only in this branch, while poor-network state is
                    // cleared on both paths.
                    this.setVideoMuted(false)
                    this.setNetworkPoor(false)
                } else {
                    this.setNetworkPoor(false)
                }
            }, controlsHideDelayMs)
        }
    }

    private fun subscribeToSessionStore() {
        // Registration is skipped when the view model reports the store as already subscribed, so
        // repeated calls do not add the listener again.
        if (!mLiveSessionViewModel.isStoreSubscribed()) {
            // If no session store is available, nothing is registered and these keys are never
            // observed.
            mLiveSessionViewModel.getSessionStore()?.addKeyChangeListener(
                listOf("pin", "pc", "blocked", "hr", "mic", "cam", "chat"),
                object : HMSKeyChangeListener {
                    // Only the "pin" key acts on a null value, treating it as a cleared pin and
                    // storing an empty PinnedChatData; for every other key a null value is ignored
                    // and the view model keeps its last state.
                    override fun onKeyChanged(key: String, value: h_2?) {
                        AppLogger.d("TAGGG","Session Store: Data updated for key $key with value: $value")
                        when (key) {
                            "pin" -> {
                                val pinnedChatData = value?.let {
                                    com.google.gson.b_2().l(it, PinnedChatData::class.java)
                                }
                                pinnedChatData?.let { data ->
                                    mLiveSessionViewModel.setPinnedChat(data)
                                }
                                if (value == null) {
                                    mLiveSessionViewModel.setPinnedChat(PinnedChatData("", ""))
                                }
                            }
                            "pc" -> {
                                value?.let {
                                    mLiveSessionViewModel.setParticipantCount(it.b())
                                }
                            }
                            "blocked" -> {
                                val blockedModels = value?.let {
                                    val type = BlockedListTypeToken().type
                                    com.google.gson.b_2().m(it, type) as ArrayList<*>?
                                }
                                blockedModels?.let { models ->
                                    mLiveSessionViewModel.setBlockedUsers(models)
                                }
                            }
                            "hr" -> {
                                value?.let { hrValue ->
                                    mLiveSessionViewModel.setHandRaised(hrValue.b())
                                }
                            }
                            "chat" -> {
                                value?.let {
                                    mLiveSessionViewModel.setChatEnabled(it.b())
                                }
                            }
                            "mic" -> {
                                Log.i("##", "onKeyChanged: MIC")
                                value?.let {
                                    mLiveSessionViewModel.setMicEnabled(it.b())
                                }
                            }
                            "cam" -> {
                                Log.i("##", "onKeyChanged: CAM")
                                value?.let { camValue ->
                                    mLiveSessionViewModel.setCamEnabled(camValue.b())
                                }
                            }
                        }
                    }
                },
                SessionStoreErrorListener()
            )

        }
    }

    private fun showHmsStatus(status: String?) {
        AppLogger.d("@@LiveSessionActivity", "showHmsStatus: $status")
        runDelayed({
            val vm = this.mLiveSessionViewModel

            // While the view model's timer runs, the status is dropped entirely rather than queued
            // for later.
            if (!vm.isTimerRunning()) {
                binding?.apply {
                    statusText.text = status
                    statusText.hide()
                    ctaLayout.hide()
                }

                // Non-tutors get an empty message, which is only used in the tutor branch below.
                val message = if (isTutor()) getString(R.string.interact_with_your_students_live_in_the_chat) else ""

                // Condition: Show progress only for tutor
                if (isTutor()) {
                    try {
                        // The fragment is created and shown once; later calls only update its text
                        // instead of showing a second dialog.
                        if (progressTimerFragment == null) {
                            progressTimerFragment = NewProgressTimerFragment.newInstance(status, message)
                            progressTimerFragment?.show(supportFragmentManager, "@@LiveSessionActivity")
                        } else {
                            progressTimerFragment?.updateText(status, message)
                        }
                    } catch (e: Exception) {
                    }

                } else {
                    binding?.overlay?.root?.show()
                    binding?.overlay?.overlayText?.text = status
                    binding?.overlay?.overlayImage?.let {
                        Glide.with(this@LiveSessionActivity)
                            .load(dataManager.profileImageUrl)
                            .into(it)
                    }
                }
            }
        }, 0L)
    }

    private fun disposeHlsView() {
        AppLogger.d("@@LiveSessionActivity", "disposeHlsView")
        // Launched in lifecycleScope, so the work is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            stopPollTimer()
            postDelayedTask(DisposeHlsTask(this@LiveSessionActivity), 0L)
        }
    }

    private fun initEventListeners() {
        AppLogger.d("@@LiveSessionActivity", "initEventListeners: ")
        // Posting to the main looper runs refreshSessionUi on the main thread after the current
        // message, even when called from another thread.
        Handler(Looper.getMainLooper()).post{
            refreshSessionUi()
        }
    }

    private fun setupPlayerStats() {
           // 2 * 1000L evaluates to 2000L.
           val config = InitConfig(2 * 1000L)
           val sdk = HmsSdkHolder.getHmsSdk()

           // Without an SDK instance, stats collection is skipped and playerEventsCollector stays
           // uninitialized, so later uses must not assume it is set.
           if (sdk == null) {
               return
           }

           playerEventsCollector = PlayerEventsCollector(sdk, config);
           // simpleExoplayer must already be initialized here, or accessing the lateinit property
           // throws.
           playerEventsCollector.setExoPlayer(simpleExoplayer);

           playerEventsCollector.addStatsListener(object : PlayerStatsListener {
               override fun onError(error: HMSException) {
                   // handle error
                   AppLogger.d("@@LiveSessionActivity", "onError: " + error.message)
               }

               override fun onEventUpdate(playerStatsModel: PlayerStatsModel) {
                   // get stats object
                   AppLogger.d("@@LiveSessionActivity", "onEventUpdate: " + playerStatsModel)
                   mLiveSessionViewModel.updatePlayerStats(playerStatsModel)
               }
           })
    }

    private fun bindTopBanner(liveDuration : Int, message : String){

        binding?.topBanner?.root?.show()
        binding?.topBanner?.apply {
            bannerText.text = message
            Glide.with(this@LiveSessionActivity).load(dataManager.profileImageUrl).into(bannerImage)

            // Listeners are replaced on each bind, so the button uses the liveDuration from the
            // latest call.
            closeButton.setOnClickListener {
                onCloseClicked(it)
            }

            cta2Button.setOnClickListener{
                onControlClicked(liveDuration, it)
            }
        }
    }

    private fun disposeSideMenu(){
        AppLogger.d("@@LiveSessionActivity", "disposeSideMenu: ")
        val container = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        // Removal and hiding of the side menu happen only when a fragment is present in the
        // container; commit() applies the removal asynchronously.
        if (container != null) {
            supportFragmentManager.beginTransaction().remove(container).commit()
            binding?.sideMenuContainer?.hide()
        }
    }

    private fun observeInternetConnection(){
        AppLogger.d("@@LiveSessionActivity", "observeInternetConnection: "  )
        // observe(this) delivers updates only while the activity is at least started and drops the
        // observer on destroy; a null connection state means nothing is observed.
        mLiveSessionViewModel.getInternetConnectionState()?.internetStatus?.observe(this) {
            onInternetStatusChanged(it)
        }
    }
}
