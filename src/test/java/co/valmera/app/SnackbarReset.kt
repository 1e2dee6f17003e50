package co.valmera.app

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Material's SnackbarManager is one per process, and Robolectric doesn't reset it between tests. A message that a
 * finished test left on screen stayed current, so the next test's message waited behind it, held only weakly, and a
 * garbage collection could drop it. Each test now starts with a fresh manager, as a fresh process would.
 */
class SnackbarReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }
}
