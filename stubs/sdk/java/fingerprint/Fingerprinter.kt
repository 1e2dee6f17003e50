// Stand-in for the FingerprintJS Android SDK (not served): a stable SHA-256 of device properties.
package fingerprint

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import stability.FingerprintMode
import java.security.MessageDigest

/**
 * Hashes version, mode, Android ID and build fields with SHA-256; the listener gets the hex digest
 * immediately.
 */
class Fingerprinter(private val context: Context, private val version: Int) {

    @SuppressLint("HardwareIds")
    fun getFingerprint(mode: FingerprintMode, listener: (FingerprintResult) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val source = listOf(version, mode, androidId, Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.DEVICE,
            Build.HARDWARE, Build.VERSION.SDK_INT).joinToString("|")
        val hash = MessageDigest.getInstance("SHA-256").digest(source.toByteArray()).joinToString("") { "%02x".format(it) }
        listener(FingerprintResult(hash))
    }
}
