package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** The live class's participants side panel (people and raised hands). */
class LiveSessionRoomFragment : BaseFragment() {

    var isHandRaiseActive = false
        private set

    fun setHandRaiseActive(active: Boolean) {
        isHandRaiseActive = active
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_side_panel, container, false)
}
