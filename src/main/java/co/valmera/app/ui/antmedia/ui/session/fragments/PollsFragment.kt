package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** The live class's polls side panel; the activity turns its options and its submit on and off. */
class PollsFragment : BaseFragment() {

    var optionsEnabled = false
        private set
    var submitEnabled = false
        private set

    fun setOptionsEnabled(enabled: Boolean) {
        optionsEnabled = enabled
    }

    fun setSubmitEnabled(enabled: Boolean) {
        submitEnabled = enabled
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_side_panel, container, false)
}
