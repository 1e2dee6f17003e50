package co.valmera.app.ui.common.bottomSheet

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import b6.BottomSheetListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet of option rows. A tap hands the row and the tag the sheet was shown under to the listener
 * and closes the sheet. One the system rebuilds (after a rotation) has neither, and closes.
 */
class MyBottomSheet(
    private val manager: FragmentManager? = null,
    private val listener: BottomSheetListener? = null,
    private val fullHeight: Boolean = false
) : BottomSheetDialogFragment() {

    private val items = ArrayList<MyBottomSheetDTO>()
    private var rows: LinearLayout? = null

    /** Shows the sheet on the given manager with these rows. */
    fun showOptions(items: ArrayList<MyBottomSheetDTO>, tag: String) {
        setItems(items)
        manager?.let { if (!isAdded) show(it, tag) }
    }

    /** Sets the rows (also after a plain show(fm, tag)). */
    fun setItems(items: ArrayList<MyBottomSheetDTO>) {
        this.items.clear()
        this.items.addAll(items)
        fillRows()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rows = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        fillRows()
        return rows!!
    }

    override fun onStart() {
        super.onStart()
        if (fullHeight) (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun fillRows() {
        val layout = rows ?: return
        layout.removeAllViews()
        val padding = (16 * layout.resources.displayMetrics.density).toInt()
        for (item in items) {
            layout.addView(TextView(layout.context).apply {
                text = item.text
                gravity = Gravity.CENTER_VERTICAL
                compoundDrawablePadding = padding
                setPadding(padding, padding, padding, padding)
                setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0)
                setOnClickListener {
                    dismiss()
                    listener?.onBottomSheetItemClicked(item, this@MyBottomSheet.tag)
                }
            })
        }
    }
}
