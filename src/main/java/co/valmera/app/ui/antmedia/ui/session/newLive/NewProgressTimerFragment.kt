/*
 * Keeps a status dialog's title and message in the fragment's arguments. newInstance stores them,
 * and onCreateDialog builds an AlertDialog from them. updateText writes to both the arguments and
 * the live dialog, so a rebuilt dialog shows the latest text.
 */
package co.valmera.app.ui.antmedia.ui.session.newLive

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** The live class's status dialog (a status line and a message the activity updates). */
class NewProgressTimerFragment : DialogFragment() {

    /**
     * This holds the dialog built by onCreateDialog and stays null until then.
     */
    private var dialog: AlertDialog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_STATUS))
            .setMessage(args.getString(ARG_MESSAGE))
            .create()
            .also { dialog = it }
    }

    fun updateText(status: String?, message: String) {
        (arguments ?: Bundle().also { arguments = it }).apply { putString(ARG_STATUS, status); putString(ARG_MESSAGE, message) }
        // When no dialog has been built yet, only the stored arguments change.
        dialog?.setTitle(status)
        dialog?.setMessage(message)
    }

    companion object {
        private const val ARG_STATUS = "status"
        private const val ARG_MESSAGE = "message"

        fun newInstance(status: String?, message: String): NewProgressTimerFragment =
            NewProgressTimerFragment().apply {
                arguments = Bundle().apply { putString(ARG_STATUS, status); putString(ARG_MESSAGE, message) }
            }
    }
}
