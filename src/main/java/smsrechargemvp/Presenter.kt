/*
 * The presenter contract of the recharge screen, generic over its view. The view is attached with
 * onAttach and released with onDetach. Each recharge call takes a payment id, an amount in paise
 * and a count.
 */
package smsrechargemvp

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** Loads the SMS / live-hours balance and price, and records a paid recharge. */
interface Presenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun shouldRedirectToHelpAndSupport(): Boolean
    fun getOrganizationDetails(): OrganizationDetails?
    fun getLoggedInUser(): UserBaseModel
    fun hasRechargePermission(): Boolean
    fun fetchSmsDetails()
    fun fetchLiveDetails()
    fun rechargeSms(paymentId: String, amountPaise: Long, count: Long)
    fun rechargeLive(paymentId: String, amountPaise: Long, count: Long)
}
