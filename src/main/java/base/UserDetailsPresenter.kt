/*
 * Answers user-detail queries from the data manager's stored session. This class keeps the
 * attached view but does not call it.
 */
package base

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import data.DataManager

/** [AnnouncementPresenterBase] over the stored session: the signed-in user and organisation. */
open class UserDetailsPresenter<V : OnlinePayView>(private val dataManager: DataManager) : AnnouncementPresenterBase<V> {

    private var view: V? = null

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    /**
     * An empty or missing email on the current user falls back to the stored secondary identifier,
     * which may itself be null.
     */
    override fun getUserEmail(): String? = getCurrentUser().email?.takeIf { it.isNotEmpty() } ?: dataManager.getSecondaryIdentifier()

    /**
     * The same fallback applies to the mobile, using the primary identifier. Here the mobile
     * itself is read as non-null.
     */
    override fun getUserMobile(): String? = getCurrentUser().mobile.takeIf { it.isNotEmpty() } ?: dataManager.getPrimaryIdentifier()

    override fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    override fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    /**
     * A negative stored percent becomes 0. The Float is widened to Double, so 18.0f gives 18.0.
     */
    override fun getTaxValue(): Double = dataManager.getTaxPercent().coerceAtLeast(0f).toDouble()

    override fun getDataManager(): DataManager = dataManager

    /**
     * Returns a new array holding the given names in the same order.
     */
    override fun getPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)
}
