/*
 * A guest's login details: the base fields plus the guest id.
 */
package co.valmera.app.data.model.login_signup_otp

class GuestLoginDetails(val guestId: Int) : UserLoginDetails()
