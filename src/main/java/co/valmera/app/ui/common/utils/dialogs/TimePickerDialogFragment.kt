/*
 * The setters store the start time, the clock style and the listener in fields before showing.
 * onCreateDialog builds the system TimePickerDialog from them and forwards the picked time to the
 * listener.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** The system's time picker as a dialog fragment: opens at [setTime] (else now). */
class TimePickerDialogFragment : DialogFragment() {

    /** The time picked (24-hour [hour]). */
    fun interface OnTimeSetListener {
        fun onTimeSet(hour: Int, minute: Int)
    }

    /**
     * The hour and minute default to now, so without setTime the picker opens at the current time.
     */
    private var hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    private var minute = Calendar.getInstance().get(Calendar.MINUTE)
    /**
     * Defaults to a 12-hour display; it changes only how the picker looks.
     */
    private var is24Hour = false
    private var listener: OnTimeSetListener? = null

    fun setTime(hour: Int, minute: Int, is24Hour: Boolean) {
        this.hour = hour
        this.minute = minute
        this.is24Hour = is24Hour
    }

    fun setTimeSetListener(listener: OnTimeSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireContext(), { _, h, m -> listener?.onTimeSet(h, m) }, hour, minute, is24Hour)

    companion object {
        const val TAG = "TimePickerDialogFragment"
    }
}
