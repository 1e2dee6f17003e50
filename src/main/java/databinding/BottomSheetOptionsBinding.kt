/*
 * Binds a bottom sheet with two text options, a cancel view and a header; inflate creates it
 * without a parent and the constructor looks up each view once, so the sheet's own container
 * decides its layout params.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import co.valmera.app.R

/** View binding of bottom_sheet_options (hand-written): a sheet of two options and cancel. */
class BottomSheetOptionsBinding private constructor(val root: View) {
    val tvOption1: TextView = root.findViewById(R.id.tvOption1)!!
    val tvOption2: TextView = root.findViewById(R.id.tvOption2)!!
    val tvCancel: View = root.findViewById(R.id.tvCancel)!!
    val llHeader: View = root.findViewById(R.id.llHeader)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            BottomSheetOptionsBinding(inflater.inflate(R.layout.bottom_sheet_options, null, false))
    }
}
