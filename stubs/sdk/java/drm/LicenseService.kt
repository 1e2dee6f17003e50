// Stand-in for the DRM licence service of the offline videos (not reachable here): it renews no licence, and every
// licence it is asked about counts as needing renewal, so the licence check stays in force.
package drm

object LicenseService {

    /** Whether the licence of [assetId] must be renewed before it runs out. */
    fun needsRenewal(drmLicense: String?, assetId: String): Boolean = true

    /** Renews the licence of the download [id] at [path]; false: not renewed. */
    fun renew(id: String, path: String): Boolean = false
}
