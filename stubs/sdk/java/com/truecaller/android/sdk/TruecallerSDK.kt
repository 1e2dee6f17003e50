// Stand-in for the Truecaller Android SDK 2.x (com.truecaller:truecaller-sdk, not served here): the members the
// app calls. With no Truecaller account on the device it is not usable and every profile request fails; a test
// hands it a profile through [TruecallerSDK.sharedProfile] to follow the success path.
package com.truecaller.android.sdk

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity

class TruecallerSDK private constructor(private val scope: TruecallerSdkScope) {

    val isUsable: Boolean get() = sharedProfile != null

    fun getUserProfile(activity: FragmentActivity) {
        sharedProfile?.let { scope.callback.onSuccessProfileShared(it) }
            ?: scope.callback.onFailureProfileShared(TrueError(TrueError.ERROR_TYPE_NO_ACCOUNT))
    }

    fun onActivityResultObtained(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    companion object {
        private var instance: TruecallerSDK? = null

        /** The account the stand-in shares; null (the default) means no Truecaller account on the device. */
        @JvmStatic
        var sharedProfile: TrueProfile? = null

        @JvmStatic
        fun init(scope: TruecallerSdkScope) {
            instance = TruecallerSDK(scope)
        }

        @JvmStatic
        fun getInstance(): TruecallerSDK = instance ?: throw IllegalStateException("TruecallerSDK.init was not called")

        @JvmStatic
        fun clear() {
            instance = null
        }
    }
}

class TruecallerSdkScope private constructor(val callback: ITrueCallback) {
    class Builder(context: Context, private val callback: ITrueCallback) {
        fun consentMode(mode: Int) = this
        fun loginTextPrefix(prefix: Int) = this
        fun loginTextSuffix(suffix: Int) = this
        fun ctaTextPrefix(prefix: Int) = this
        fun buttonShapeOptions(options: Int) = this
        fun footerType(type: Int) = this
        fun consentTitleOption(option: Int) = this
        fun sdkOptions(options: Int) = this
        fun build() = TruecallerSdkScope(callback)
    }
}

interface ITrueCallback {
    fun onSuccessProfileShared(trueProfile: TrueProfile)
    fun onFailureProfileShared(trueError: TrueError)
    fun onVerificationRequired(trueError: TrueError?)
}

class TrueError(val errorType: Int) {
    companion object {
        /** No Truecaller account is available on the device. */
        const val ERROR_TYPE_NO_ACCOUNT = 0
    }
}

/** The shared profile; [verificationKey] is what the app's server checks with Truecaller. */
class TrueProfile(
    val firstName: String?, val lastName: String?, val phoneNumber: String?, val email: String?, val verificationKey: String?
) : Parcelable {
    constructor(p: Parcel) : this(p.readString(), p.readString(), p.readString(), p.readString(), p.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) =
        listOf(firstName, lastName, phoneNumber, email, verificationKey).forEach { dest.writeString(it) }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TrueProfile> {
        override fun createFromParcel(p: Parcel) = TrueProfile(p)
        override fun newArray(size: Int) = arrayOfNulls<TrueProfile>(size)
    }
}
