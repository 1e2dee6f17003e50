/*
 * Builds an AlertDialog with a title, a message and two buttons from arguments that args writes.
 * The button clicks are rewired once shown, so clicks only call the listener, which must dismiss
 * the dialog itself. Subclasses reuse args so every variant reads the same keys.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import listeners.ConfirmDialogListener

/** A message with a title and two buttons; the buttons tell the listener, which decides whether the dialog closes. */
open class CommonMessageDialog : DialogFragment() {

    /**
     * Kept as a field, not in the arguments, so callers set it through setListener.
     */
    private var listener: ConfirmDialogListener? = null

    fun setListener(listener: ConfirmDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setNegativeButton(args.getString(ARG_NEGATIVE), null)
            .setPositiveButton(args.getString(ARG_POSITIVE), null)
            .create()
        // Buttons exist only after show; replacing their click listeners here removes the default
        // close-on-click.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { listener?.onPositiveClick() }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { listener?.onNegativeClick() }
        }
        return dialog
    }

    companion object {
        const val TAG = "CommonMessageDialog"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        /**
         * Internal so subclasses in this module can fill their own instances with the same keys; a
         * null message leaves the dialog without message text.
         */
        internal fun args(negativeText: String, positiveText: String, title: String, message: String?) = Bundle().apply {
            putString(ARG_NEGATIVE, negativeText)
            putString(ARG_POSITIVE, positiveText)
            putString(ARG_TITLE, title)
            putString(ARG_MESSAGE, message)
        }

        @JvmStatic
        fun newInstance(negativeText: String, positiveText: String, title: String, message: String?) =
            CommonMessageDialog().apply { arguments = args(negativeText, positiveText, title, message) }
    }
}
