/*
 * Runs the screen shown before a live class is joined: it shows a CameraX preview, reflects
 * microphone loudness in a row of progress dots, lets the user toggle camera and mic and pick a
 * lens, and then starts LiveSessionActivity with those choices. onCreate copies intent extras into
 * SessionPreviewViewModel and checks camera and audio permissions. Once both are granted,
 * startCamera fetches the camera provider asynchronously and wires an AudioLevelMonitor whose data
 * is posted to the main thread. The view model holds the shared state that the toggles, the lens
 * spinner and the join button read and write, so later steps see earlier choices.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import amplitude.AmplitudeCalculator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import audio.AudioDataListener
import audio.AudioLevelMonitor
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import logging.AppLogger
import helpers.PermissionUseCase
import data.DataManager
import databinding.ActivitySessionPreviewBinding
import javax.inject.Inject
import kotlin.math.sqrt
import utils.ViewUtils
import viewmodel.LiveSessionViewModel
import viewmodel.SessionPreviewViewModel

class SessionPreviewActivity : BaseActivity() {
    companion object SessionLauncher {
        /** The lens of each entry of live_class_camera_devices, in its order; the live class's settings name a lens by it. */
        val CAMERA_LENSES = listOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)

        /**
         * Packs each argument under the string key that readIntentData and onCreate read back. A
         * null isTrialClass or agoraFlag comes back as the getter defaults, false and -1.
         */
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isDeepLink: Boolean,
            existingSession: String?,
            whoCalledMe: String,
            isTrialClass: Boolean?,
            agoraFlag: Int?,
            title: String?,
            type: Int,
            shouldUseNewServices: Boolean
        ): Intent {
            return Intent(context, SessionPreviewActivity::class.java).apply {
                putExtra("PARAM_IS_TUTOR", isTutor)
                putExtra("LIVE_SESSION_ID", sessionID)
                putExtra("PARAM_IS_DEEPLINK", isDeepLink)
                putExtra("PARAM_IS_EXISTING_SESSION", existingSession)
                putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
                putExtra("PARAM_IS_AGORA", agoraFlag)
                putExtra("PARAM_TITLE", title)
                putExtra("PARAM_TYPE", type)
                putExtra("PARAM_IS_NEW_SERVICE_ENABLED", shouldUseNewServices)
            }
        }
    }

    @Inject
    lateinit var dataManager: DataManager

    private lateinit var binding: ActivitySessionPreviewBinding
    /**
     * Created on first access, which is observeViewModel inside onCreate, using the factory
     * supplied by BaseActivity.
     */
    private val viewModel: SessionPreviewViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(
            SessionPreviewViewModel::class.java
        )
    }
    /**
     * Holds a reference to this activity so audio callbacks can reach its view model, handler and
     * binding.
     */
    private val amplitudeListener: AmplitudeListener by lazy { AmplitudeListener(this) }

    /**
     * Stays null until startCamera runs, so every use goes through ?. and camera actions before
     * permission is granted do nothing.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    /**
     * Set in initAudioComponents. AmplitudeListener posts view updates through it so they run on
     * the main looper.
     */
    private var mainHandler: Handler? = null

    /**
     * unbindAll comes first so that switching lens or re-enabling the camera replaces the previous
     * preview instead of binding a second use case. Binding to this activity's lifecycle lets
     * CameraX pause and resume the camera along with the screen.
     */
    private fun startCameraPreview(cameraProvider: ProcessCameraProvider) {
        cameraProvider.unbindAll()
        val preview = Preview.Builder().build()
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(viewModel.cameraFacing)
            .build()
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    /**
     * The session id is parsed only when it is non-empty and not the literal text "null".
     * Otherwise the view model keeps its own default id. The activity title set here is what
     * setupViews later shows in tvTitle.
     */
    private fun readIntentData() {
        AppLogger.d("SessionPreviewActivity", "getIntentData: ")
        viewModel.setExistingSession(intent.getStringExtra("PARAM_IS_EXISTING_SESSION"))
        title = intent.getStringExtra("PARAM_TITLE")
        viewModel.title = intent.getStringExtra("PARAM_TITLE") ?: ""
        viewModel.setWhoCalledMe(intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: "")
        viewModel.setTrialClass(intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false))
        viewModel.setAgoraFlag(intent.getIntExtra("PARAM_IS_AGORA", -1))
        if (ViewUtils.isNotEmpty(intent.getStringExtra("LIVE_SESSION_ID")) && intent.getStringExtra(
                "LIVE_SESSION_ID"
            ) != "null"
        )
            viewModel.setLiveSessionId(intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1)
    }

    /**
     * Only a granted Request starts the camera. A denied request, and any other kind of use case,
     * shows the toast and closes the screen.
     */
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        super.onPermissionResult(permissionUseCase)
        if (permissionUseCase is PermissionUseCase.Request) {
            if (permissionUseCase.isGranted()) {
                startCamera()
            } else {
                showToast(getString(R.string.camera_audio_permission_required))
                finish()
            }
        } else {
            showToast(getString(R.string.camera_audio_permission_required))
            finish()
        }
    }

    /**
     * Hides the action bar and lays the content out under the hidden status and navigation bars.
     * The sticky immersive flag lets a swipe show the bars briefly without leaving fullscreen.
     */
    private fun setupActionBar() {
        supportActionBar?.hide()
        window.decorView.apply {
            systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These window settings come before super.onCreate and setContentView so they are in place
        // before the content is attached. FLAG_SECURE blocks screenshots and display on non-secure
        // screens.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // savedInstanceState is null on a first launch, so this write only happens when the
        // activity is recreated.
        savedInstanceState?.putBoolean("IS_PERMISSION_DIALOG_CANCELABLE", false)
        super.onCreate(savedInstanceState)
        binding = ActivitySessionPreviewBinding.inflate(layoutInflater)
        val liveSessionViewModel =
            ViewModelProvider(
                this,
                viewModelFactory
            ).get(LiveSessionViewModel::class.java)
        // Observers are registered before setContentView, but binding is already inflated above,
        // so their callbacks can touch views.
        observeViewModel()
        setContentView(binding.root)
        viewModel.type = intent?.getIntExtra("PARAM_TYPE", -1) ?: -1
        viewModel.isNewServiceEnabled = intent?.getBooleanExtra("PARAM_IS_NEW_SERVICE_ENABLED", false) ?: false
        setupActionBar()
        readIntentData()
        // Injection happens here, before any click handler that reads dataManager can run.
        activityComponent.inject(this)
        // Both camera and audio are required. If either is missing, both are requested under
        // request code 1026, and the answer arrives in onPermissionResult.
        if (hasPermission(android.Manifest.permission.CAMERA) && hasPermission(android.Manifest.permission.RECORD_AUDIO)) {
            startCamera()
        } else {
            askPermission(
                PermissionUseCase.Request(
                    1026,
                    viewModel.getPermissionsList(
                        android.Manifest.permission.RECORD_AUDIO,
                        android.Manifest.permission.CAMERA
                    )
                )
            )
        }
        setupViews()
        // An absent PARAM_LIST leaves paramList null. The raw JSON string is also forwarded
        // unchanged in onJoinClick.
        val paramList = intent.getStringExtra("PARAM_LIST")?.let { Gson().fromJson(it, ParamList::class.java) }
        viewModel.paramList = paramList
    }

    private fun onCameraProviderReady() {
        // The listener fires only after the future has completed, so get() returns the provider
        // without waiting.
        cameraProviderFuture?.let { startCameraPreview(it.get()) }
    }

    override fun onPause() {
        super.onPause()
        // Stopping and starting with the lifecycle keeps the mic from being sampled while the
        // screen is not in front. Before permission is granted the monitor is null and both calls
        // do nothing.
        viewModel.audioLevelMonitor?.stop()
    }

    override fun onResume() {
        super.onResume()
        viewModel.audioLevelMonitor?.start()
    }

    /**
     * Shows the overlay that replaces the preview while the camera is off, with the current user's
     * profile image loaded by Glide.
     */
    private fun showTutorVideoDisabled() {
        val layoutTutorVideoDisabled = binding.includeTutorVideoDisabledLayout.root
        ViewUtils.show(layoutTutorVideoDisabled)
        val imageView = binding.includeTutorVideoDisabledLayout.tutorImage
        Glide.with(this)
            .load(dataManager.profileImageUrl)
            .into(imageView)
    }

    /**
     * Flips the flag first, so every later branch and the analytics status reflect the new state.
     * Enabling rebinds the preview with the current lens, and disabling unbinds all camera use
     * cases and shows the overlay.
     */
    fun onCameraToggleClick(view: View) {
        viewModel.isCameraEnabled = !viewModel.isCameraEnabled
        if (viewModel.isCameraEnabled) {
            cameraProviderFuture?.let { startCameraPreview(it.get()) }
            binding.btnCamera.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_live_class_video_enabled
                )
            )
            binding.btnCamera.background = ContextCompat.getDrawable(
                this,
                R.drawable.circular_bg_live_class_buttons_enabled
            )
            viewModel.setTutorVideoDisabledShown(true)
            ViewUtils.hide(binding.includeTutorVideoDisabledLayout.root)
        } else {
            cameraProviderFuture?.get()?.unbindAll()
            viewModel.setTutorVideoDisabledShown(false)
            binding.btnCamera.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_live_class_video_disabled
                )
            )
            binding.btnCamera.background = ContextCompat.getDrawable(
                this,
                R.drawable.circular_bg_live_class_buttons_disabled
            )
            // Refreshes the overlay text before the overlay is shown, so it matches the current
            // mic state.
            updateMicVideoStatusText()
            showTutorVideoDisabled()
        }
        val eventParams = HashMap<String, Any>()
        eventParams["status"] = viewModel.isCameraEnabled
        Analytics.trackEvent("live_class_preview_camera", eventParams, this)
    }

    /**
     * While the mic is off, updateMicLevel ignores incoming amplitudes. Setting the dot to -1 here
     * therefore leaves the level display cleared until the mic is enabled again.
     */
    fun onMicToggleClick(view: View) {
        viewModel.isMicEnabled = !viewModel.isMicEnabled
        if (viewModel.isMicEnabled) {
            binding.btnMic.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_live_class_mic_enabled
                )
            )
            binding.btnMic.background = ContextCompat.getDrawable(
                this,
                R.drawable.circular_bg_live_class_buttons_enabled
            )
            viewModel.setMicActive(true)
            updateMicVideoStatusText()
        } else {
            viewModel.isMicEnabled = false
            binding.btnMic.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_live_class_mic_disabled
                )
            )
            binding.btnMic.background = ContextCompat.getDrawable(
                this,
                R.drawable.circular_bg_live_class_buttons_disabled
            )
            viewModel.setMicActive(false)
            updateMicVideoStatusText()
            binding.progressDots.setCurrentProgressDot(-1)
        }
        val eventParams = HashMap<String, Any>()
        eventParams["status"] = viewModel.isMicEnabled
        Analytics.trackEvent("live_class_preview_mic", eventParams, this)
    }

    /**
     * Picks the first text if either device is on, and the second only when both are off. This is
     * mostly reached with the camera off, so in practice the mic decides: mic on gives
     * you_has_turned_off_their_video, and mic off gives the mic-and-video text. The text is also
     * refreshed after mic toggles while the camera is on, while the overlay is hidden.
     */
    private fun updateMicVideoStatusText() {
        val statusText =
            if (viewModel.isMicEnabled || viewModel.isCameraEnabled)
                getString(R.string.you_has_turned_off_their_video)
            else
                getString(R.string.you_have_turned_off_their_mic_and_video)

        binding.includeTutorVideoDisabledLayout.tutorVideoText.text = statusText
    }

    fun onBackClick(view: View) {
        finish()
    }

    /**
     * Stores the private-chat switch state in the view model before leaving. The tutor flag comes
     * from the stored user type, not from PARAM_IS_TUTOR. The chosen lens and the camera and mic
     * states carry over, and finish removes this screen from the back stack.
     */
    fun onJoinClick(view: View) {
        updateTutorPrivateChat(binding.switchPrivateChat.isChecked)
        startActivity(
            LiveSessionActivity.createIntent(
                this,
                dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value,
                viewModel.liveSessionId.toString(),
                false,
                viewModel.existingSession,
                viewModel.whoCalledMe,
                isTrial = viewModel.isTrialClass,
                viewModel.agoraFlag,
                intent.getStringExtra("PARAM_LIST"),
                "",
                videoType = viewModel.isCameraEnabled,
                micType = viewModel.isMicEnabled,
                viewModel.cameraFacing,
                shouldUseNewServices = viewModel.isNewServiceEnabled,
                sessionType = viewModel.type
            )
        )
        finish()
    }

    /**
     * V2 and V3 join responses carry the hybrid flag at different paths but drive the same
     * visibility.
     */
    private fun onJoinSessionV2(joinSessionV2Response: JoinHMSSessionResponseModel) {
        setPrivateChatVisible(joinSessionV2Response.data.hybridSession)
    }

    private fun onJoinSessionV3(response: JoinHmsSessionResponseV3) {
        setPrivateChatVisible(response.data.hms.hybridSession)
    }

    /**
     * The switch and its three labels are always shown or hidden together.
     */
    private fun setPrivateChatVisible(hasHybridSession: Boolean) {
        if (hasHybridSession) {
            ViewUtils.show(binding.switchPrivateChat)
            ViewUtils.show(binding.tvCustomisations)
            ViewUtils.show(binding.tvPrivateChat)
            ViewUtils.show(binding.tvPrivateChatDescription)
        } else {
            ViewUtils.hide(binding.switchPrivateChat)
            ViewUtils.hide(binding.tvCustomisations)
            ViewUtils.hide(binding.tvPrivateChat)
            ViewUtils.hide(binding.tvPrivateChatDescription)
        }
    }

    private fun updateTutorPrivateChat(hasHybridSession: Boolean) {
        AppLogger.d("SessionPreviewActivity", "updateTutorPrivateChatValue: $hasHybridSession")
        viewModel.setTutorPrivateChat(hasHybridSession)
    }


    /**
     * Observers are tied to this activity's lifecycle, so callbacks stop once it is destroyed.
     */
    private fun observeViewModel() {
        viewModel.joinSessionV2Data.observe(this) {
            onJoinSessionV2(it)
        }
        viewModel.joinSessionV3Data.observe(this) {
            onJoinSessionV3(it)
        }
    }

    /**
     * Reached only after both permissions are confirmed, either in onCreate or in
     * onPermissionResult.
     */
    private fun startCamera() {
        requestCameraProvider()
        initAudioComponents()
    }

    private fun requestCameraProvider() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The main executor is used because bindToLifecycle must run on the main thread.
        cameraProviderFuture?.addListener({ onCameraProviderReady() }, ContextCompat.getMainExecutor(this))
    }

    private fun initAudioComponents() {
        // The monitor is handed to the view model here. Starting it is left to onResume, which
        // calls start on whatever monitor the view model holds.
        viewModel.setAudioLevelMonitor(AudioLevelMonitor(amplitudeListener))
        viewModel.setAmplitudeCalculator(AmplitudeCalculator())
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Runs after readIntentData, so title already holds the PARAM_TITLE value.
     */
    private fun setupViews() {
        binding.tvTitle.text = title
        binding.btnCamera.setOnClickListener(this::onCameraToggleClick)
        binding.btnMic.setOnClickListener(this::onMicToggleClick)
        binding.btnBack.setOnClickListener(this::onBackClick)
        setupCameraDropdown()
        setupMicDropdown()
        binding.btnJoin.setOnClickListener(this::onJoinClick)
    }

    private fun setupCameraDropdown() {
        val spinner: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.live_class_camera_devices,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Positions in live_class_camera_devices map by index to CAMERA_LENSES.
        binding.spinnerCamera.adapter = spinner
        binding.spinnerCamera.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Any unknown position falls back to the back lens.
                val facing = CAMERA_LENSES.getOrElse(position) { CameraSelector.LENS_FACING_BACK }
                // The choice is stored even while the camera is off, so it is used on the next
                // enable and passed on to LiveSessionActivity.
                viewModel.cameraFacing = facing
                if (viewModel.isCameraEnabled) {
                    cameraProviderFuture?.let { startCameraPreview(it.get()) }
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
        // Front camera by default
        binding.spinnerCamera.setSelection(1)
    }

    /**
     * No selection listener is attached, so the chosen mic entry is not read anywhere in this
     * class.
     */
    private fun setupMicDropdown() {
        val spinner: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.live_class_mic_devices,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.spinnerMic.adapter = spinner
    }

    private class AmplitudeListener(private val activity: SessionPreviewActivity) :
        AudioDataListener {
        /**
         * Feeds each audio buffer to the calculator and reads the amplitude right away. Only the
         * view update is deferred to the main handler.
         */
        override fun onAudioData(bs: ByteArray) {
            activity.viewModel.amplitudeCalculator?.feed(bs)
            val amplitude = activity.viewModel.amplitudeCalculator?.currentAmplitude()
            Log.i("SessionPreviewActivity", "Amplitude: ==>>>>> $amplitude")
            activity.mainHandler?.post {
                updateMicLevel(activity, amplitude) }
        }

        private fun updateMicLevel(activity: SessionPreviewActivity, amplitude: Int?) {
            if (activity.viewModel.isMicEnabled && (amplitude != null)) {
                // The square root compresses the range before dividing by 10. For example, 2500
                // gives 50 and then dot 5, 400 gives 20 and then dot 2, and 99 gives 9.94,
                // truncated to 9, and then dot 0.
                val currentDot =  (sqrt(amplitude.toDouble()).toInt()) / 10
                activity.binding.progressDots.setCurrentProgressDot(currentDot)
            }
        }
    }

}
