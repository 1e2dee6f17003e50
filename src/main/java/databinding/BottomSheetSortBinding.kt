/*
 * Binds the sort bottom sheet: a radio group for the order plus apply and cancel buttons. The
 * layout's ids use underscores, which the properties map to camel-case names, and a missing id
 * throws when inflate constructs the binding.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import co.valmera.app.R

/** View binding of bottom_sheet_sort (hand-written): the downloaded files' sort order. */
class BottomSheetSortBinding private constructor(val root: View) {
    val radioGroup: RadioGroup = root.findViewById(R.id.radio_group)!!
    val applyButton: Button = root.findViewById(R.id.apply_button)!!
    val cancelButton: Button = root.findViewById(R.id.cancel_button)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = BottomSheetSortBinding(inflater.inflate(R.layout.bottom_sheet_sort, null, false))
    }
}
