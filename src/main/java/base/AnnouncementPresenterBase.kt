package base

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** The shared presenter of payment and contact screens: the signed-in user's details. */
interface AnnouncementPresenterBase<V : OnlinePayView> {
    fun onAttach(view: V)
    fun onDetach()
    fun getUserEmail(): String?
    fun getUserMobile(): String?
    fun getOrganizationDetails(): OrganizationDetails?
    fun getCurrentUser(): UserBaseModel

    /** The fee tax percent of the organisation (0 before fee settings have loaded). */
    fun getTaxValue(): Double
}
