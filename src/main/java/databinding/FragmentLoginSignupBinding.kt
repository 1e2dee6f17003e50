/*
 * Binds the contact page of the login pager: the contact input, the country code and a mode
 * switch. inflate hands its view to bind, which runs the lookups.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R

/** View binding of fragment_login_signup, the contact page of the login pager (hand-written). */
class FragmentLoginSignupBinding private constructor(val root: View) {
    val etContact: EditText = root.findViewById(R.id.etContact)!!
    val tvCountryCode: TextView = root.findViewById(R.id.tvCountryCode)!!
    val tvSwitchMode: TextView = root.findViewById(R.id.tvSwitchMode)!!

    companion object {
        /**
         * false leaves attaching to the caller, so root is the inflated page and parent only
         * shapes its layout params.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            bind(inflater.inflate(R.layout.fragment_login_signup, parent, false))

        fun bind(view: View) = FragmentLoginSignupBinding(view)
    }
}
