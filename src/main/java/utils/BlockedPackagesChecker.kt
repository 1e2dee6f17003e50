/*
 * Passes to the callback, synchronously, the given package names that the package manager finds,
 * keeping their original order.
 */
package utils

import android.app.Activity
import android.content.pm.PackageManager
import co.valmera.app.ui.antmedia.ui.session.activities.BlockedPackagesCheckCallback

/** Tells which of the given packages are installed on the device. */
class BlockedPackagesChecker(private val activity: Activity) {
    fun checkPackages(packages: ArrayList<String>, callback: BlockedPackagesCheckCallback) {
        callback.onChecked(packages.filter { isInstalled(it) })
    }

    private fun isInstalled(pkg: String): Boolean = try {
        // getPackageInfo throws NameNotFoundException for an unknown package, and that becomes
        // false.
        activity.packageManager.getPackageInfo(pkg, 0); true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
