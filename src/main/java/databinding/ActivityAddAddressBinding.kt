/*
 * Inflates the add-address layout and resolves its seven views once, during construction, so
 * callers read them as plain properties; inflate is the only way in, since the constructor is
 * private.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import co.valmera.app.R

/** View binding of activity_add_address (hand-written): one shipping address's fields and save. */
class ActivityAddAddressBinding private constructor(val root: View) {
    val etAddressName: EditText = root.findViewById(R.id.etAddressName)!!
    val etAddressLine: EditText = root.findViewById(R.id.etAddressLine)!!
    val etAddressCity: EditText = root.findViewById(R.id.etAddressCity)!!
    val spAddressState: Spinner = root.findViewById(R.id.spAddressState)!!
    val etAddressPincode: EditText = root.findViewById(R.id.etAddressPincode)!!
    val etAddressMobile: EditText = root.findViewById(R.id.etAddressMobile)!!
    val btnSaveAddress: Button = root.findViewById(R.id.btnSaveAddress)!!

    companion object {
        /**
         * No parent and attachToRoot false return the root unattached; the caller must pass root
         * to setContentView itself.
         */
        fun inflate(inflater: LayoutInflater) = ActivityAddAddressBinding(inflater.inflate(R.layout.activity_add_address, null, false))
    }
}
