package co.valmera.app.ui.common.utils.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** A date picker opening on the date set, no earlier than the minimum set; the listener hears the picked date (month 0-based). */
class DatePickerDialogFragment : DialogFragment() {

    private val initial: Calendar = Calendar.getInstance()
    private var minDate: Long? = null
    private var listener: OnDateSetListener? = null

    fun setDate(year: Int, month: Int, day: Int) = initial.set(year, month, day)

    fun setMinDate(millis: Long) {
        minDate = millis
    }

    fun setDateSetListener(listener: OnDateSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = DatePickerDialog(requireContext(), { _, y, m, d -> listener?.onDateSet(y, m, d) },
            initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH))
        minDate?.let { dialog.datePicker.minDate = it }
        return dialog
    }

    fun interface OnDateSetListener {
        fun onDateSet(year: Int, month: Int, day: Int)
    }

    companion object {
        const val TAG = "DatePickerDialogFragment"
    }
}
