package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** The live class's settings side panel; it is given the current settings when opened. */
class SettingsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_side_panel, container, false)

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
