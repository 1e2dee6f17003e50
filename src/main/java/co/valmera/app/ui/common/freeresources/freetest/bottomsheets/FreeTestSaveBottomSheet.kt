/*
 * Inflates the sheet and sets its title from publishType. OK dismisses the sheet, and every
 * dismissal reaches onDismiss, which tells the listener, so the host can finish however the sheet
 * was closed.
 */
package co.valmera.app.ui.common.freeresources.freetest.bottomsheets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Tells the tutor the free test was published ([publishType]) or saved; closing it lets the screen finish. */
class FreeTestSaveBottomSheet(
    private val listener: SaveSheetListener? = null,
    private val publishType: Boolean = false
) : BottomSheetDialogFragment() {

    interface SaveSheetListener {
        fun onSaveSheetDismissed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_free_test_save, container, false).apply {
            // The layout must contain these ids; the non-null assertions throw otherwise.
            findViewById<TextView>(R.id.tvSaveTitle)!!.setText(if (publishType) R.string.free_test_published else R.string.free_test_saved)
            findViewById<View>(R.id.btnSaveOk)!!.setOnClickListener { dismiss() }
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the framework's own dismissal handling; with no listener, nothing is told.
        listener?.onSaveSheetDismissed()
    }
}
