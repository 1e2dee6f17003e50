/*
 * Returns the SIM's line number or null. The runtime permission is checked first, so a denied
 * permission never reaches TelephonyManager.
 */
package mg

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/** The device's own phone number as a hint, when the user has let the app read it. */
class PhoneNumberHintProvider(private val context: Context) {

    @SuppressLint("MissingPermission", "HardwareIds")
    fun hint(): String? {
        // Android 8.0 (API 26) and later grant the number through READ_PHONE_NUMBERS; earlier
        // releases use READ_PHONE_STATE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Manifest.permission.READ_PHONE_NUMBERS
        else Manifest.permission.READ_PHONE_STATE
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return null
        // A blank number, a missing service and a SecurityException all give null.
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.line1Number?.takeIf { it.isNotBlank() }
        } catch (e: SecurityException) {
            null
        }
    }
}
