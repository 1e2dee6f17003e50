package device

import android.content.pm.PackageManager

/** Whether an app is installed on this device. */
object AppInstalledChecker {
    fun isInstalled(packageManager: PackageManager, packageName: String): Boolean = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
