package co.valmera.app.ui.antmedia.ui.session.activities

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Answer of the blocked-package check: when an app the organisation blocks is installed, the live class closes. */
class BlockedPackagesCheckCallback(private val scope: CoroutineScope, private val activity: Activity) {
    fun onChecked(installedBlocked: List<String>) {
        if (installedBlocked.isNotEmpty()) scope.launch { activity.finish() }
    }
}
