/*
 * Receives the user JSON as a string argument, parses it in onCreateView and adds one TextView for
 * each non-blank field. The organisation name is added last, only when the host activity
 * implements InfoListener and returns a name.
 */
package co.valmera.app.ui.common.userprofile.infofragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The user's details (a profile section): name, mobile, e-mail and the organisation the host names. */
class InfoFragment : BaseFragment() {
    /**
     * Implemented by the host activity; this fragment looks the host up with a cast and does not
     * hold it.
     */
    interface InfoListener {
        fun getOrganizationDetails(): OrganizationDetails?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The JSON travels as text because a Bundle cannot hold a JsonObject; asJsonObject throws
        // if the text is not an object.
        val user = JsonParser.parseString(requireArguments().getString(PARAM_USER)).asJsonObject
        // Missing, JSON-null or blank values become null, so listOfNotNull drops their lines; an
        // email of "" gives no email line.
        fun field(key: String) = user.get(key)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        val lines = listOfNotNull(
            field("name"),
            field("mobile")?.let { getString(R.string.profile_mobile, it) },
            field("email")?.let { getString(R.string.profile_email, it) },
            (activity as? InfoListener)?.getOrganizationDetails()?.orgName?.let { getString(R.string.profile_organisation, it) }
        )
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            lines.forEach { line -> addView(TextView(context).apply { text = line }) }
        }
    }

    companion object {
        private const val PARAM_USER = "PARAM_USER"

        /**
         * toString writes the JSON text that onCreateView parses back.
         */
        fun newInstance(user: JsonObject): InfoFragment =
            InfoFragment().apply { arguments = Bundle().apply { putString(PARAM_USER, user.toString()) } }
    }
}
