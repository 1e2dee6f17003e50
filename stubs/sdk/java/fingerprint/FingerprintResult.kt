// Stand-in for the FingerprintJS Android SDK (not served): the device fingerprint, a hex hash.
package fingerprint

class FingerprintResult(val fingerprint: String)
