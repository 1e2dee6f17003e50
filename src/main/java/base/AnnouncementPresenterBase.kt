package base

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import data.DataManager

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

    /** The stored session (the contacts picker reads the org settings from it). */
    fun getDataManager(): DataManager

    /** The permissions to ask for, as given. */
    fun getPermissions(vararg permissions: String): Array<String>
}
