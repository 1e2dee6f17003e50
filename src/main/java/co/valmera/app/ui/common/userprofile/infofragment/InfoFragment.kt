package co.valmera.app.ui.common.userprofile.infofragment

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.common.EmptyViewFragment

/** The user's details (a profile section). */
class InfoFragment : EmptyViewFragment() {
    interface InfoListener {
        fun getOrganizationDetails(): OrganizationDetails?
    }
}
