/*
 * Inflates the add-contact layout and finds the llEnterDetails container, whose wrapper then looks
 * up the name, mobile and e-mail views inside it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import co.valmera.app.R

/** View binding of activity_add_contact (hand-written): one contact's name, mobile and e-mail. */
class ActivityAddContactBinding private constructor(val root: View) {
    val llEnterDetails = LlEnterDetails(root.findViewById(R.id.llEnterDetails)!!)

    /**
     * Searches only beneath llEnterDetails, so each id here must sit inside that container; an id
     * outside it makes the !! throw NullPointerException.
     */
    class LlEnterDetails(val root: View) {
        val llMobile: View = root.findViewById(R.id.llMobile)!!
        val llEmail: View = root.findViewById(R.id.llEmail)!!
        val etName: EditText = root.findViewById(R.id.etName)!!
        val etMobile: EditText = root.findViewById(R.id.etMobile)!!
        val etEmail: EditText = root.findViewById(R.id.etEmail)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityAddContactBinding(inflater.inflate(R.layout.activity_add_contact, null, false))
    }
}
