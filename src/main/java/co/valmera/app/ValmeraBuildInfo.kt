/*
 * Shows one padded text view, with no layout file, that lists the package name, the installed
 * version name, and the organisation code, environment and server URL from AppConfig, one per
 * line. It keeps no state.
 */
package co.valmera.app

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.ui.base.BaseActivity
import config.AppConfig

/** Build information for developers: application id, version, organisation, environment and server. */
class ValmeraBuildInfo : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        // Converts 16 dp to pixels by the screen density; for example, a density of 2.0 gives 32
        // px on each side.
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            text = listOf(
                "Application id: $packageName", "Version: $version", "Organisation: ${AppConfig.getOrgCode()}",
                "Environment: ${AppConfig.environment()}", "Server: ${AppConfig.getBaseUrl()}"
            ).joinToString("\n")
        })
    }
}
