/*
 * Shows a feedback request as a title, one checkbox per option and a submit button. The host
 * creates it with newInstance, may swap the content through updateFeedback, and gets the results
 * through the listener. On submit, the answers go first, followed by the first ticked option's
 * navigation data. The listed view fields stay null until onCreateView builds them, so earlier
 * updates only store the model.
 */
package co.valmera.app.ui.common.chatV2

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import chatoptions.OptionsView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackModel
import co.valmera.app.data.model.feedback.Option
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The customer-feedback sheet: the request's title, its options to tick and a submit button, which saves the answers and
 * goes on with the first picked option (its callback ends the request, its tag loads more options). Cancelling it ends the host.
 */
class CustomerFeedbackBottomSheet : BottomSheetDialogFragment() {

    interface CustomerFeedbackListener {
        fun onAnswersSubmitted(customerFeedbackId: Int, answerSet: HashSet<Option>)
        fun onDeeplinkSelected(tag: String?, callback: String?, deeplinkModel: DeeplinkModel?)
    }

    /**
     * Set by newInstance before any view exists; onCreateView reads it to fill the title and
     * options.
     */
    private var feedback: CustomerFeedbackModel? = null
    private var listener: CustomerFeedbackListener? = null
    private var expandOnShow = false
    private var title: TextView? = null
    private var progress: ProgressBar? = null
    private var options: LinearLayout? = null
    /**
     * Cleared whenever the checkboxes are rebuilt, so it only ever holds options ticked on the
     * current boxes.
     */
    private val picked = LinkedHashSet<Option>()

    fun setExpandOnShow(expand: Boolean) {
        expandOnShow = expand
    }

    fun setListener(listener: CustomerFeedbackListener) {
        this.listener = listener
    }

    /**
     * Before onCreateView, the title and options views are still null, so this only stores the
     * model and its content appears once the view is built.
     */
    fun updateFeedback(model: CustomerFeedbackModel) {
        feedback = model
        title?.text = model.title
        showOptions()
    }

    private fun showOptions() {
        picked.clear()
        options?.removeAllViews()
        feedback?.options?.forEach { option ->
            options?.addView(CheckBox(context).apply {
                text = option.text
                setOnCheckedChangeListener { _, checked -> if (checked) picked.add(option) else picked.remove(option) }
            })
        }
    }

    private fun submit() {
        val model = feedback ?: return
        // The next step follows the model's option order, not the order of ticking. With options
        // A, B and C, ticking C then A leads to A. With nothing ticked, nothing is sent.
        val next = model.options?.firstOrNull { it in picked } ?: return
        // The answers go out as a copy, so later ticks do not change what the listener received.
        listener?.onAnswersSubmitted(model.id, HashSet(picked))
        listener?.onDeeplinkSelected(next.tag, next.callback, next.deeplink)
    }

    fun showProgress() {
        progress?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progress?.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A padding of 24 dp converted to pixels for this screen's density.
        val padding = (resources.displayMetrics.density * 24).toInt()
        title = TextView(context).apply {
            text = feedback?.title
            textSize = 18f
        }
        progress = ProgressBar(context).apply { visibility = View.GONE }
        options = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Fills the options from a model set by newInstance; without one, the list stays empty.
        showOptions()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(progress)
            addView(options)
            addView(Button(context).apply {
                setText(R.string.chat_submit)
                setOnClickListener { submit() }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // When requested, the sheet opens fully expanded instead of at its peek height.
        if (expandOnShow) (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Runs only when the user cancels the sheet, by back or an outside tap, not when dismiss is
     * called. Only a listener that is also an OptionsView is told to close its host.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (listener as? OptionsView)?.onDismissRequested()
    }

    companion object {
        fun newInstance(model: CustomerFeedbackModel): CustomerFeedbackBottomSheet =
            CustomerFeedbackBottomSheet().apply { feedback = model }
    }
}
