/*
 * The setters store the start date, the minimum date and the listener in fields before the dialog
 * is shown. onCreateDialog builds the system DatePickerDialog from those fields and forwards the
 * picked date to the listener.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** The system's date picker as a dialog fragment: opens at [setDate] (else today), not before [setMinDate]. */
class DatePickerDialogFragment : DialogFragment() {

    /** The date picked; [month] is 0-based. */
    fun interface OnDateSetListener {
        fun onDateSet(year: Int, month: Int, day: Int)
    }

    /**
     * Starts at the current date, so without setDate the picker opens on today.
     */
    private val date = Calendar.getInstance()
    private var minDate: Long? = null
    private var listener: OnDateSetListener? = null

    /**
     * The month is 0-based as in Calendar, so setDate(y, 0, 15) means 15 January.
     */
    fun setDate(year: Int, month: Int, day: Int) = date.set(year, month, day)

    fun setMinDate(millis: Long) {
        minDate = millis
    }

    fun setDateSetListener(listener: OnDateSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, year, month, day -> listener?.onDateSet(year, month, day) },
            date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).apply {
            // Applied only when set; days before it cannot be picked.
            minDate?.let { datePicker.minDate = it }
        }

    companion object {
        const val TAG = "DatePickerDialogFragment"
    }
}
