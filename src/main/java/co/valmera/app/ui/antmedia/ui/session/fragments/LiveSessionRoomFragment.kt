/*
 * Lists the raised hands from the SessionManager singleton's participant list, not from the
 * LiveData value. The participantsData observer serves only as a trigger to redraw. Accepting sets
 * isHandRaiseActive and then calls the view model, while rejecting only calls the view model.
 * Nothing in this file sets the flag back to false; other code can do so through
 * setHandRaiseActive.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.ui.base.BaseFragment
import session.SessionManager
import viewmodel.LiveSessionViewModel

/**
 * The live class's participants side panel: the students who raised a hand, each of whom the tutor accepts or
 * rejects; [isHandRaiseActive] tells whether an accepted hand raise is on.
 */
class LiveSessionRoomFragment : BaseFragment() {

    /**
     * Outside code can read this flag but can change it only through setHandRaiseActive.
     */
    var isHandRaiseActive = false
        private set
    private lateinit var viewModel: LiveSessionViewModel

    fun setHandRaiseActive(active: Boolean) {
        isHandRaiseActive = active
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_room, container, false)

    override fun initViews(view: View) {
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[LiveSessionViewModel::class.java]
        viewModel.participantsData().observe(viewLifecycleOwner) { show(view) }
        // This direct call draws the list at once, and the observer above redraws it on each
        // participants update.
        show(view)
    }

    private fun show(view: View) {
        val list = view.findViewById<LinearLayout>(R.id.llRaisedHands)
        list.removeAllViews()
        // Only participants whose metadata status is exactly the "HR_REQ" name are shown. A
        // participant with null metadata, or with "HR_ACC", gets no row.
        SessionManager.getInstance().participants
            .filter { it.studentMetaData?.handraiseStatus == HandRaiseState.HR_REQ.name }
            .forEach { participant ->
                val row = layoutInflater.inflate(R.layout.item_live_raised_hand, list, false)
                row.findViewById<TextView>(R.id.tvRaisedHandName).text = participant.name
                row.findViewById<View>(R.id.btnAcceptHandRaise).setOnClickListener {
                    // The flag is set before the view model call. The row stays on screen until
                    // the next participants update redraws the list.
                    setHandRaiseActive(true)
                    viewModel.acceptHandRaise(participant)
                }
                row.findViewById<View>(R.id.btnRejectHandRaise).setOnClickListener { viewModel.rejectHandRaise(participant) }
                list.addView(row)
            }
    }
}
