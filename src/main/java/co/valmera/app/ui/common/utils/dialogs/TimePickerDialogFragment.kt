package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** A time picker that reports the picked hour (0–23) and minute to its listener. */
class TimePickerDialogFragment : DialogFragment() {

    fun interface OnTimeSetListener {
        fun onTimeSet(hour: Int, minute: Int)
    }

    private var hour = 0
    private var minute = 0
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
