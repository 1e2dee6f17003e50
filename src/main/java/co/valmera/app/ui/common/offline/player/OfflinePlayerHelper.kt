package co.valmera.app.ui.common.offline.player

import drm.LicenseService

/** DRM licence checks of the offline player. */
object OfflinePlayerHelper {

    /** True when the downloaded video's licence has little time left and must be synced. */
    fun isAvailable(drmLicense: String?, assetId: String): Boolean = LicenseService.needsRenewal(drmLicense, assetId)
}
