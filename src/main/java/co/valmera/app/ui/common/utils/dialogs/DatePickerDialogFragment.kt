package co.valmera.app.ui.common.utils.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** A date picker (month 0-based) that reports the picked date to its listener. */
class DatePickerDialogFragment : DialogFragment() {

    fun interface OnDateSetListener {
        fun onDateSet(year: Int, month: Int, day: Int)
    }

    private var year = 2000
    private var month = 0
    private var day = 1
    private var minDate: Long? = null
    private var listener: OnDateSetListener? = null

    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
    }

    fun setMinDate(millis: Long) {
        minDate = millis
    }

    fun setDateSetListener(listener: OnDateSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, y, m, d -> listener?.onDateSet(y, m, d) }, year, month, day).apply {
            minDate?.let { datePicker.minDate = it }
        }

    companion object {
        const val TAG = "DatePickerDialogFragment"
    }
}
