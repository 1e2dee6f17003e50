package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.media3.common.v0_2
import androidx.media3.exoplayer.source.MediaSource
import co.valmera.app.R
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.antmedia.ui.session.fragments.ChatFragment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.NewCommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.NewCommonPortraitMessageDialog
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import databinding.LiveSessionBinding
import dialogs.ConfirmDialog
import hms.HmsSdkHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.utils.SharedEglContext
import logging.Logger
import network.NetworkStatus
import org.webrtc.RendererCommon
import pu.a_2
import utils.ViewUtils
import viewmodel.LiveSessionViewModel
import javax.inject.Inject

class LiveSessionActivity : BaseActivity(), v0_2.d_2, MediaSource.Factory, HMSUpdateListener, View.OnClickListener {
    private var binding: LiveSessionBinding? = null

    /**
     * Lazy creation means every getChatFragment call returns the same ChatFragment instance, built
     * on first access.
     */
    private val chatFragmentInitializer by lazy {
        ChatFragment()
    }

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var defaultStreamUrl = ""

    private var isFullScreen2 = false
    private var isVideoStarted = false
    private var isSessionEnded = false
    private var llContainer: LinearLayout? = null

    /**
     * The scaling type goes to both the view and the view model, which stores it by enum name.
     * Mirroring is applied only in full screen when the camera facing is 1.
     */
    fun initSurfaceView() {
        Logger.d("@@LiveSessionActivity", "initSurfaceView: ")
        binding?.surfaceView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        mLiveSessionViewModel.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
        if (isFullScreen2) {
            if (mLiveSessionViewModel.getCameraFacing() == 1) binding?.surfaceView?.setMirror(true)
        }
        binding?.surfaceView?.init(SharedEglContext.getContext(), null)
    }

    /**
     * Acts as a toggle. A fragment is shown only when the container is GONE; any other visibility
     * disposes the side menu. Layout is then reapplied for the current orientation in both cases.
     */
    fun showSideMenuFragment(fragment: Fragment) {
        Logger.d("@@LiveSessionActivity", "showSideMenuFragment: ")
        if (binding?.fragmentContainer?.visibility == View.GONE) {
            Logger.d("@@LiveSessionActivity", "showSideMenuFragment: showing fragment")
            supportFragmentManager.m().r(R.id.fragmentContainer, fragment).i()
            binding?.fragmentContainer?.let { ViewUtils.show(it) }
        } else {
            Logger.d("@@LiveSessionActivity", "showSideMenuFragment: disposing fragment")
            disposeSideMenu()
        }
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        handleOrientationChanges(isPortrait)
    }

    fun genericToastMessage(message: String, length: Int) {
        // Posting on the Main dispatcher lets callers on any thread show a toast.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@LiveSessionActivity, message, length).show()
        }
    }

    private var isPaused = false

    fun initViews() {
        Logger.d("@@LiveSessionActivity", "initViews: ")
        setupSeekBar()
        setVideoRoundCorners(true)
    }

    @SuppressLint("WrongConstant")
    fun showSnackbar(message: String, duration: Int, networkStatus: Int) {

        runDelayed({
            setPollQuestionText(message)
            binding?.layoutSnackbar?.root?.visibility = View.VISIBLE
            snackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), message, duration)
            snackbar?.s(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    binding?.layoutSnackbar?.root?.visibility = View.GONE
                }
            })
            // Statuses are compared against enum ordinals. A raw 0 is coloured like
            // SESSION_TIMER_UPDATE. Statuses not listed here get their colour in the else branch
            // further down.
            if (networkStatus == NetworkStatus.NETWORK_DISCONNECTED.ordinal) {
                snackbar?.j0(y0.b_2.d(this, R.color.color_FF4C4C))
            } else if (networkStatus == NetworkStatus.NETWORK_CONNECTED.ordinal) {
                snackbar?.j0(y0.b_2.d(this, R.color.color_34C176))
            } else if (networkStatus == NetworkStatus.SESSION_TIMER_UPDATE.ordinal
                || networkStatus == 0
            ) {
                snackbar?.j0(
                        y0.b_2.d(
                                this,
                                R.color.colorSkyBlue
                        )
                )
            } else if (networkStatus == NetworkStatus.TUTOR_NETWORK_DISCONNECTED.ordinal) {
                snackbar?.j0(
                    y0.b_2.d(
                        this,
                        R.color.gray_dark
                    )
                )
            }
            val params: FrameLayout.LayoutParams
            // Known statuses get a full-width bar centred at the bottom. Any other status gets a
            // wrap-content bar at the bottom with a sky blue background.
            if (networkStatus == NetworkStatus.NETWORK_DISCONNECTED.ordinal
                || networkStatus == NetworkStatus.NETWORK_CONNECTED.ordinal
                || networkStatus == NetworkStatus.SESSION_TIMER_UPDATE.ordinal
                || networkStatus == NetworkStatus.TUTOR_NETWORK_DISCONNECTED.ordinal
                || networkStatus == 0
            ) {
                params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // The cast throws if the snackbar is null or its text view is not found.
                val txtv =
                    snackbar?.G()?.findViewById<TextView>(R.id.snackbar_text) as TextView
                // textAlignment needs API 23 (M). Older devices centre the text with gravity
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    txtv.textAlignment = View.TEXT_ALIGNMENT_CENTER
                } else {
                    txtv.gravity = Gravity.CENTER_HORIZONTAL
                }
                txtv.textSize = resources.getDimensionPixelSize(R.dimen._5ssp).toFloat()
                params.gravity =
                    Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                // translationY is in pixels. The bar is lifted 190 px for tutors and 250 px for
                // everyone else.
                if (isTutor()) {
                    snackbar?.G()?.translationY = -190f
                } else {
                    snackbar?.G()?.translationY = -250f
                }
            } else {
                snackbar?.j0(
                    y0.b_2.d(
                        this,
                        R.color.colorSkyBlue
                    )
                )

                params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.BOTTOM
            }
            snackbar?.G()?.layoutParams = params
            snackbar?.P(1)
            snackbar?.U()

            // The video view is refreshed only while a session is in progress and the view model
            // asks for it.
            if (isSessionInProgress() && mLiveSessionViewModel.shouldRefreshVideo()) {
                refreshVideoView()
            }
        }, 0L)
    }

    fun getChatFragment(): ChatFragment {
        return chatFragmentInitializer
    }

    fun initWebRtc() {
        Logger.d("@@LiveSessionActivity", "initWebRtc: ")
        // Both flags must be false for this to run. They are set to true after init, so the
        // surface view is initialised once until the flags are cleared.
        if (!mLiveSessionViewModel.isStudentInWebRtc() && !mLiveSessionViewModel.isWebRtcStarted()) {
            Logger.d("@@LiveSessionActivity", "initWebRtc: isStudentInWebRtc: false")
            initSurfaceView()
            mLiveSessionViewModel.setStudentInWebRtc(true)
            mLiveSessionViewModel.setWebRtcStarted(true)
        }
    }

    @Inject
    lateinit var compositeDisposable: a_2

    fun createExitDialog(): AlertDialog {
        val mExitDialog = AlertDialog.Builder(this)
            .k("OK") { dialog, which -> onLeaveDialogClick(this, dialog, which) }
            .b(false)
            .create()
        return mExitDialog
    }

    /**
     * Returns null when the SDK, the local peer or its metadata is absent. Otherwise the metadata
     * string is deserialised into HmsStudentMetaData.
     */
    fun getStudentMetaData(): HmsStudentMetaData? {
        val sdk = HmsSdkHolder.getSdk()
        val localPeer = sdk?.localPeer
        val metadata = localPeer?.metadata
        if (metadata != null) {
            val gson = pq.d_2().b()
            return gson.j(metadata, HmsStudentMetaData::class.java);
        } else {
            return null;
        }
    }

    fun observeNetworkChange() {
        Logger.d("@@LiveSessionActivity", "observeNetworkChange: ")
        // The observer is bound to this activity's lifecycle. When the network monitor is null,
        // nothing is observed.
        mLiveSessionViewModel.getNetworkMonitor()?.networkLiveData?.observe(
            this,
            { onTutorSpeakingChanged(this, it) })

    }

    fun setupTutorBanner(tutorName: String) {
        binding?.layoutTutorBanner?.root?.let { ViewUtils.show(it) }
        binding?.layoutTutorBanner?.tvTutorName?.text = tutorName
        // The banner image comes from the data manager's image URL, not from tutorName.
        binding?.layoutTutorBanner?.ivTutor?.let { Glide.with(this).load(getDataManager().getImageUrl()).into(it) }
        binding?.layoutTutorBanner?.tvClose?.setOnClickListener { onCloseClicked2(this, it) }
    }

    private var isPlaying = false

    fun showRaiseHandDialog() {
        // Portrait and landscape use different dialog classes but the same buttons and text.
        val dialog: NewCommonMessageDialog =
            if (isPortraitMode()) {
                NewCommonPortraitMessageDialog.newInstance(
                        getString(R.string.cancel),
                        getString(R.string.ok),
                        "Confirm Raise Hand ?",
                        "Initiating a raise hand request would bring you to the live mode to interact with the host. Previous seeked position would be lost.\nAre you sure to continue"
                )
            } else {
                NewCommonMessageDialog.newInstance(
                        getString(R.string.cancel),
                        getString(R.string.ok),
                        "Confirm Raise Hand ?",
                        "Initiating a raise hand request would bring you to the live mode to interact with the host. Previous seeked position would be lost.\nAre you sure to continue"
                )
            }
        dialog.setListener(object : OnNetworkDialogListener {
            override fun onOkClick() {
                dialog.dismissDialog()
                // The raise-hand event is sent only after the user confirms with OK.
                sendEvent(Constants.RT_INITIATE_RAISE_HAND)
            }
        })
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    private var confirmDialog: ConfirmDialog? = null
    var sessionId: String? = null
    private var isFullScreenResize = false

    fun getConfirmDialog(): ConfirmDialog? {
        return confirmDialog
    }

    private var countDownTimer3: CountDownTimer? = null

    /**
     * Runs for 3000 ms with 1000 ms ticks, which are ignored; after 3 s the hand-raise state is
     * cleared. Each call starts a new timer and overwrites the stored reference.
     */
    fun startCountDownTimer() {
        countDownTimer3 = object : CountDownTimer(3000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Do nothing on tick
            }

            override fun onFinish() {
                updateHandRaiseState(false)
            }
        }.start()
    }


    override fun onBackPressed() {
        Logger.d("@@LiveSessionActivity", "onBackPressed: ")
        // An open side menu takes priority. In portrait it is hidden through the view model; in
        // landscape it is disposed and the fit-screen view is restored.
        if (binding?.fragmentContainer?.visibility == View.VISIBLE) {
            if (isPortraitMode()) {
                mLiveSessionViewModel.setSideMenuVisibility(false)
            } else {
                disposeSideMenu()
                setFitScreenView()
            }
        } else if (isFullScreen2 || !isPlaying)
            showExitDialog()
        else super.onBackPressed()
    }
}
