/*
 * Holds the organisation's login settings from the server and lets the inner OrgSettings travel as
 * a Parcelable. Its twelve Int flags are packed into one IntArray, written ahead of the eight
 * strings. The parcel constructor unpacks that array by index. So the array order in
 * writeToParcel, the indexes in the constructor and INT_COUNT form one contract that must change
 * together.
 */
package co.valmera.app.data.model.splash

import android.os.Parcel
import android.os.Parcelable

/** The organisation's login settings (org settings call); flags are AppConstants.TriState values. */
class OrgSettingsResponse {
    var data: OrgSettings? = null

    class OrgSettings() : Parcelable {
        var toShowAlternateOption: Int = 0
        var guestLoginEnabled: Int = 0
        var isParentLoginAvailable: Int = 0
        /** 1 = e-mail login, 0 = mobile login. */
        var loginType: Int = 0
        var isRetryViaCallEnabled: Int = 0
        var isMobileVerificationRequired: Int = 0
        var deviceCountry: String? = null
        var isManualOTP: Int = 0
        var retryOtpCount: Int = 0
        var isTruecallerEnabled: Int = 0
        var renderUIForOTPLess: Int = 0
        var isSingleImageEnabled: Int = 0
        var loginText: String? = null
        /** The dial code, e.g. "91". */
        var countryISO: String? = null
        var countryCode: String? = null
        var mobileRegex: String? = null
        var otpDescriptionForMobile: String? = null
        var otpDescriptionForEmail: String? = null
        var otpHeading: String? = null
        var buildType: Int = 0

        constructor(parcel: Parcel) : this() {
            // readIntArray needs the target array to match the written length and throws
            // otherwise. INT_COUNT must therefore equal the number of ints in writeToParcel's
            // array. Adding a flag means raising it to 13 and adding the new index on both sides.
            val ints = IntArray(INT_COUNT).also { parcel.readIntArray(it) }
            // The indexes follow the array order, not the declaration order. For example,
            // isManualOTP is 6, and buildType, declared last, is 11.
            toShowAlternateOption = ints[0]; guestLoginEnabled = ints[1]; isParentLoginAvailable = ints[2]
            loginType = ints[3]; isRetryViaCallEnabled = ints[4]; isMobileVerificationRequired = ints[5]
            isManualOTP = ints[6]; retryOtpCount = ints[7]; isTruecallerEnabled = ints[8]
            renderUIForOTPLess = ints[9]; isSingleImageEnabled = ints[10]; buildType = ints[11]
            // After the array come the eight strings, read in the order writeToParcel writes them.
            deviceCountry = parcel.readString()
            loginText = parcel.readString()
            countryISO = parcel.readString()
            countryCode = parcel.readString()
            mobileRegex = parcel.readString()
            otpDescriptionForMobile = parcel.readString()
            otpDescriptionForEmail = parcel.readString()
            otpHeading = parcel.readString()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeIntArray(intArrayOf(toShowAlternateOption, guestLoginEnabled, isParentLoginAvailable,
                loginType, isRetryViaCallEnabled, isMobileVerificationRequired, isManualOTP, retryOtpCount,
                isTruecallerEnabled, renderUIForOTPLess, isSingleImageEnabled, buildType))
            out.writeString(deviceCountry)
            out.writeString(loginText)
            out.writeString(countryISO)
            out.writeString(countryCode)
            out.writeString(mobileRegex)
            out.writeString(otpDescriptionForMobile)
            out.writeString(otpDescriptionForEmail)
            out.writeString(otpHeading)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<OrgSettings> {
            /**
             * The number of Int fields that writeToParcel packs into its array.
             */
            private const val INT_COUNT = 12
            override fun createFromParcel(parcel: Parcel) = OrgSettings(parcel)
            override fun newArray(size: Int) = arrayOfNulls<OrgSettings>(size)
        }
    }
}
