/*
 * Each row shows the passed text or a placeholder. Tapping a row opens a date picker and then a
 * time picker. The chosen moment is stored as epoch milliseconds for that end, and the row shows
 * it formatted. Done reports only the ends picked in this sheet, each with its row text and epoch;
 * ends that were only passed in as text are not reported. The sheet then closes.
 */
package co.valmera.app.ui.common.freeresources.freetest.bottomsheets

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import helpers.DateUtils2
import i7.FreeTestTimelineListener
import java.util.Calendar

/** When students may take the test: a start and an end, each a date then a time; Done hands over the ones picked. */
class FreeTestStudentTimeBottomSheet(
    private val listener: FreeTestTimelineListener? = null,
    private val startTime: String = "",
    private val endTime: String = ""
) : BottomSheetDialogFragment() {

    /**
     * Null until a moment is picked for that end; Done checks each one separately.
     */
    private var startEpoch: Long? = null
    private var endEpoch: Long? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_free_test_time, container, false).apply {
            val start = findViewById<TextView>(R.id.tvSheetStartTime)!!
            val end = findViewById<TextView>(R.id.tvSheetEndTime)!!
            // An empty string shows the placeholder.
            start.text = startTime.ifEmpty { getString(R.string.free_test_select_time) }
            end.text = endTime.ifEmpty { getString(R.string.free_test_select_time) }
            start.setOnClickListener { pick(start) { startEpoch = it } }
            end.setOnClickListener { pick(end) { endEpoch = it } }
            findViewById<View>(R.id.btnTimeDone)!!.setOnClickListener {
                // The text sent is the formatted value the row shows.
                startEpoch?.let { listener?.onStartTimeSelected(start.text.toString(), it) }
                endEpoch?.let { listener?.onEndTimeSelected(end.text.toString(), it) }
                dismiss()
            }
        }

    /** A date, then a time of that date; the row shows the moment picked. */
    private fun pick(row: TextView, picked: (Long) -> Unit) {
        val now = Calendar.getInstance()
        // Both pickers open at the current date and time, not at a moment picked earlier.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            TimePickerDialog(requireContext(), { _, hour, minute ->
                val epoch = Calendar.getInstance().apply { set(year, month, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
                // The false passed to the time picker below makes it a 12-hour picker.
                picked(epoch)
                row.text = DateUtils2.formatEpoch(epoch)
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show()
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
    }
}
