/*
 * Holds the state of a login or registration attempt: the entered mobile number or email, OTP,
 * session, country list, user and several Int flags. The @Keep annotation keeps code shrinkers
 * from stripping or renaming it, and the country list and user default to empty instances rather
 * than null.
 */
package co.valmera.app.ui.common.loginV2

import androidx.annotation.Keep

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.signups.CountryResponse

import com.truecaller.android.sdk.TrueProfile

@Keep
data class RegistrationData(
    var enteredMobileNumberOrEmail: String? = null,
    val otp: String? = null,
    val sessionId: Long? = null,
    val isEmailRequired: Int,
    val isParentLogin: Int,
    val logInType: Int,
    val isRetryViaCall: Int,
    val isMobileVerificationRequired: Int,
    val isStartedByGuest: Int,
    val trueCallerProfile: TrueProfile? = null,
    var countryResponse: ArrayList<CountryResponse>? = ArrayList(),
    var user: UserBaseModel? = UserBaseModel(),
    val countryCode: String? = null,
    val saveUserInfoType: Int? = null,
    val isSecondaryVisible: Int?=null,
    val whatsappId: String? = null
)
