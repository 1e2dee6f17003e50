/*
 * Builds an AlertDialog around an EditText set up from the arguments written by newInstance. The
 * buttons are created without handlers and get their own click listeners once the dialog shows.
 * The listener receives the current text and decides whether to dismiss. The listener and the
 * input reference are plain fields, set through setListener and by onCreateDialog.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import listeners.InputDialogListener

/** A dialog asking for one line (or several) of text; its buttons hand the text to the listener. */
class CommonInputDialog : DialogFragment() {

    private var listener: InputDialogListener? = null
    /**
     * Set in onCreateDialog, so setInputText does nothing before the dialog has been created.
     */
    private var input: EditText? = null

    fun setListener(listener: InputDialogListener) {
        this.listener = listener
    }

    fun setInputText(text: String) {
        input?.setText(text)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val editText = EditText(requireContext()).apply {
            hint = args.getString(ARG_HINT)
            inputType = InputType.TYPE_CLASS_TEXT or
                // Multi-line adds the multi-line flag to plain text; 0 leaves a single-line text
                // field.
                if (args.getBoolean(ARG_MULTI_LINE)) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
            // A null initial text leaves the field empty.
            setText(args.getString(ARG_TEXT))
        }
        input = editText
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setView(editText)
            .setNegativeButton(args.getString(ARG_NEGATIVE), null)
            .setPositiveButton(args.getString(ARG_POSITIVE), null)
            .create()
        // The buttons are wired after showing so that the listener decides whether the dialog closes.
        dialog.setOnShowListener {
            // getButton returns null until the dialog is shown, which is why the wiring sits in
            // the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                listener?.onPositiveClick(editText.text.toString())
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                // The negative button also passes the current text.
                listener?.onNegativeClick(editText.text.toString())
            }
        }
        return dialog
    }

    companion object {
        const val TAG = "CommonInputDialog"
        private const val ARG_TITLE = "title"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_HINT = "hint"
        private const val ARG_MULTI_LINE = "multi_line"
        private const val ARG_TEXT = "text"

        @JvmStatic
        fun newInstance(
            title: String, negativeText: String, positiveText: String, hint: String,
            multiLine: Boolean, text: String?
        ) = CommonInputDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_NEGATIVE, negativeText)
                putString(ARG_POSITIVE, positiveText)
                putString(ARG_HINT, hint)
                putBoolean(ARG_MULTI_LINE, multiLine)
                // text may be null; the dialog then opens with an empty field.
                putString(ARG_TEXT, text)
            }
        }
    }
}
