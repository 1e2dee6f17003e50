package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.base.BaseFragment
import viewmodel.LiveSessionViewModel

/**
 * The live class's settings side panel: the settings it is given when opened. The tutor changes chat and hand raise
 * for the class (the session store's "chat" and "hr" keys), turns the camera's video on or off and switches the camera;
 * the video quality (automatic) and the recording are shown only.
 */
class SettingsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_settings, container, false)

    override fun initViews(view: View) {
        val args = requireArguments()
        val viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[LiveSessionViewModel::class.java]
        val live = activity as? LiveSessionActivity
        val isTutor = live?.isPresenter() == true
        fun checkBox(id: Int, key: String, onChange: ((Boolean) -> Unit)?) = view.findViewById<CheckBox>(id).apply {
            isChecked = args.getBoolean(key)
            if (onChange != null) {
                isEnabled = isTutor
                setOnCheckedChangeListener { _, checked -> onChange(checked) }
            }
        }
        checkBox(R.id.cbSettingsChat, "isChatAllowed") { viewModel.changeSessionSetting("chat", it) }
        checkBox(R.id.cbSettingsHandRaise, "isHandRaiseAllowed") { viewModel.changeSessionSetting("hr", it) }
        // As the video button does: the camera track and the view model for a 100ms class, else the view model.
        checkBox(R.id.cbSettingsVideo, "isVideoOn") {
            if (args.getBoolean("isHmsSession")) viewModel.updateCamState(it) else viewModel.updateCam(it)
        }
        checkBox(R.id.cbSettingsQualityAuto, "isVideoQualityAuto", null)
        checkBox(R.id.cbSettingsRecording, "isRecordingOn", null)
        showCamera(args.getInt("cameraFacingIndex"))
        view.findViewById<View>(R.id.btnSettingsSwitchCamera).apply {
            isEnabled = isTutor
            setOnClickListener { live?.updateCameraOption(true) }
        }
    }

    /** Names the camera of the given lens (a CameraSelector lens-facing constant); the screen calls it after a switch. */
    fun showCamera(lens: Int) {
        view?.findViewById<TextView>(R.id.tvSettingsCamera)?.text = resources.getStringArray(R.array.live_class_camera_devices)
            .getOrNull(SessionPreviewActivity.CAMERA_LENSES.indexOf(lens)) ?: ""
    }

    companion object {
        fun newInstance(
            isChatAllowed: Boolean, isHandRaiseAllowed: Boolean, isRecordingOn: Boolean, flag: Boolean, isVideoOn: Boolean,
            isVideoQualityAuto: Boolean, cameraFacingIndex: Int, isHmsSession: Boolean
        ): Fragment = SettingsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("isChatAllowed", isChatAllowed)
                putBoolean("isHandRaiseAllowed", isHandRaiseAllowed)
                putBoolean("isRecordingOn", isRecordingOn)
                putBoolean("flag", flag)
                putBoolean("isVideoOn", isVideoOn)
                putBoolean("isVideoQualityAuto", isVideoQualityAuto)
                putInt("cameraFacingIndex", cameraFacingIndex)
                putBoolean("isHmsSession", isHmsSession)
            }
        }
    }
}
