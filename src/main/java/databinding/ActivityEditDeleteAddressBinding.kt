/*
 * Looks up the five views of the address list screen in activity_edit_delete_address once, when
 * inflate builds the object, and keeps them as fields. addAddressButton and proceedButton are
 * typed Button, so the layout must declare Button or a subclass at those ids, or construction
 * throws ClassCastException.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of activity_edit_delete_address (hand-written): the address list, add and proceed. */
class ActivityEditDeleteAddressBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val headerLayout: View = root.findViewById(R.id.headerLayout)!!
    val addAddressButton: Button = root.findViewById(R.id.addAddressButton)!!
    val addressRecyclerView: RecyclerView = root.findViewById(R.id.addressRecyclerView)!!
    val proceedButton: Button = root.findViewById(R.id.proceedButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityEditDeleteAddressBinding(inflater.inflate(R.layout.activity_edit_delete_address, null, false))
    }
}
