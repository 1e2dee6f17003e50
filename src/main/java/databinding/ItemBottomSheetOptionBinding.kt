/*
 * Binds one option row of a bottom sheet, its title and icon.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.valmera.app.R

/** View binding of item_bottom_sheet_option (hand-written): an option's icon and title. */
class ItemBottomSheetOptionBinding private constructor(val root: View) {
    val tvOptionTitle: TextView = root.findViewById(R.id.tvOptionTitle)!!
    val ivOptionIcon: ImageView = root.findViewById(R.id.ivOptionIcon)!!

    companion object {
        /**
         * With attachToParent false, root is the inflated row and parent only supplies the layout
         * params it needs before being added.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemBottomSheetOptionBinding(inflater.inflate(R.layout.item_bottom_sheet_option, parent, attachToParent))
    }
}
