package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.ui.base.BaseFragment
import viewmodel.LiveSessionViewModel

/**
 * The live class's polls side panel: the poll received (options A, B, … and its time left, or the time over), and
 * its results once they come. Picking an option allows its submit, which hands the option to the view model; the
 * activity turns the options and the submit on and off.
 */
class PollsFragment : BaseFragment() {

    var optionsEnabled = false
        private set
    var submitEnabled = false
        private set
    private var secondsLeft: Long? = null
    private var chosen: OptionData? = null
    private lateinit var viewModel: LiveSessionViewModel

    fun setOptionsEnabled(enabled: Boolean) {
        optionsEnabled = enabled
        chosen = null
        render()
    }

    fun setSubmitEnabled(enabled: Boolean) {
        submitEnabled = enabled
        render()
    }

    /** The poll's time left, as its countdown ticks. */
    fun setTimeLeft(millis: Long) {
        secondsLeft = millis / 1000
        render()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_polls, container, false)

    override fun initViews(view: View) {
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[LiveSessionViewModel::class.java]
        view.findViewById<View>(R.id.btnSubmitPoll).setOnClickListener {
            chosen?.let { viewModel.setPollOption(it) }
            optionsEnabled = false
            submitEnabled = false
            render()
        }
        render()
    }

    private fun render() {
        val view = view ?: return
        val poll = viewModel.getCreatedPoll()
        val open = optionsEnabled && viewModel.isPollOpen()
        view.findViewById<TextView>(R.id.tvPollTime).text = when {
            poll == null -> ""
            !viewModel.isPollOpen() -> getString(R.string.time_over_poll)
            else -> secondsLeft?.let { getString(R.string.live_poll_time_left, it) } ?: ""
        }
        val group = view.findViewById<RadioGroup>(R.id.rgPollOptions)
        group.removeAllViews()
        poll?.optionList?.forEachIndexed { i, option ->
            val label = option.text?.takeIf { it.isNotEmpty() } ?: ('A' + i).toString()
            group.addView(RadioButton(requireContext()).apply {
                // Once the results came (each option is named then), each option shows its share of the answers.
                text = if (option.name == null) label else "$label ${option.percent.toInt()}%"
                isChecked = option === chosen
                isEnabled = open
                setOnClickListener {
                    chosen = option
                    submitEnabled = true
                    render()
                }
            })
        }
        view.findViewById<View>(R.id.btnSubmitPoll).isEnabled = open && submitEnabled && chosen != null
    }
}
