// Stand-in for the FingerprintJS Android SDK (not served): which device signals the fingerprint uses.
package stability

enum class FingerprintMode { STABLE }
