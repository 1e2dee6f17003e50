// Stand-in for the OTPless Android SDK's OtplessManager (not served here), under the static names the app
// calls. With no WhatsApp account available, a started login answers with an error and no data; a test may set
// [response] to hand the app an account.
package com.otpless.views

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.otpless.dto.OtplessResponse

object OtplessManager {

    /** What the next started login answers; null means no account available. */
    @JvmStatic
    var response: OtplessResponse? = null

    private var callback: ((OtplessResponse?) -> Unit)? = null

    /** Back press: true when the SDK's own login screen consumed it (never, here). */
    @JvmStatic
    fun onBackPressed(activity: Activity): Boolean = false

    /** Starts the login at [uri]; the registered callback gets the answer. */
    @JvmStatic
    fun startLogin(activity: Activity, uri: Uri) {
        callback?.invoke(response ?: OtplessResponse(null, "No WhatsApp account available"))
    }

    /** Registers the callback for started logins. */
    @JvmStatic
    fun setCallback(activity: Activity, callback: (OtplessResponse?) -> Unit) {
        this.callback = callback
    }

    /** Verifies an intent returning from the login page; intents without an OTPless answer are ignored. */
    @JvmStatic
    fun verifyIntent(activity: Activity, intent: Intent?, callback: (OtplessResponse?) -> Unit) {
        if (intent?.data?.scheme?.startsWith("otpless") == true) callback(response ?: OtplessResponse(null, "No WhatsApp account available"))
    }
}
