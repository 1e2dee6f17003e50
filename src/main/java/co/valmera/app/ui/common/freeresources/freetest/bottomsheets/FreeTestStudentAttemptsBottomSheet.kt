/*
 * Prefills the sheet from attempts: -1 ticks unlimited, and a positive number fills the field. On
 * Done, a ticked unlimited box wins over the field and sends the unlimited string. Otherwise the
 * field must parse as a whole number of at least 1, which is sent as text. Invalid input shows an
 * error and keeps the sheet open.
 */
package co.valmera.app.ui.common.freeresources.freetest.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import i7.FreeTestTimelineListener

/** How many times a student may take the test: a number, or unlimited ([attempts] -1). */
class FreeTestStudentAttemptsBottomSheet(
    private val listener: FreeTestTimelineListener? = null,
    private val attempts: Int? = null
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_free_test_attempts, container, false).apply {
            val count = findViewById<EditText>(R.id.etAttempts)!!
            val unlimited = findViewById<CheckBox>(R.id.cbUnlimited)!!
            // A null or 0 leaves the box unticked and the field empty.
            unlimited.isChecked = attempts == -1
            attempts?.takeIf { it > 0 }?.let { count.setText(it.toString()) }
            findViewById<View>(R.id.btnAttemptsDone)!!.setOnClickListener {
                // The input is trimmed first: " 3 " gives 3, while "abc", "" or "0" go to the
                // error branch.
                val number = count.text.toString().trim().toIntOrNull()
                when {
                    unlimited.isChecked -> listener?.onAttemptsChanged(getString(R.string.unlimited))
                    number == null || number < 1 -> {
                        count.error = getString(R.string.free_test_attempts_invalid)
                        // Returning here skips the dismiss, so the user can correct the number.
                        return@setOnClickListener
                    }
                    else -> listener?.onAttemptsChanged(number.toString())
                }
                dismiss()
            }
        }
}
