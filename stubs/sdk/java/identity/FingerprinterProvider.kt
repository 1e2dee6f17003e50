// Stand-in for the FingerprintJS Android SDK (not served): the project's wrapper that builds a Fingerprinter.
package identity

import android.content.Context
import fingerprint.Fingerprinter

class FingerprinterProvider(private val context: Context) {
    fun create(version: Int): Fingerprinter = Fingerprinter(context.applicationContext, version)
}
