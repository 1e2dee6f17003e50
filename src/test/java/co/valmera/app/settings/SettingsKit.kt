package co.valmera.app.settings

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.settings.SettingsActivity
import org.robolectric.RuntimeEnvironment

/** Shared set-up of the settings tests: a seeded user signed in, the settings screen as the drawer opens it. */
internal object SettingsKit {
    const val STUDENT = "9876543210"
    const val PARENT = "9876500002"
    const val TUTOR = "9876500003"
    val app: ValmeraApplication get() = RuntimeEnvironment.getApplication() as ValmeraApplication

    /** Signs a seeded user in (as a verified profile token would). */
    fun signIn(contact: String) {
        AppDriver.backend.trustProfileToken("settings-$contact", contact)
        val session = app.getDataManager()
        session.saveLogin(session.login(null, null, 0, 0, null, "settings-$contact", null).blockingGet())
    }

    /** Settings started as the navigator's SETTINGS screen does, once its settings have loaded. */
    fun openSettings(): SettingsActivity =
        AppDriver.launch(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).also { screen ->
            AppDriver.settle { screen.findViewById<TextView>(R.id.versionTv)!!.text.isNotEmpty() }
        }

    /** The message the screen's snackbar shows. */
    fun snackbar(screen: Activity): String? {
        AppDriver.settle(300)
        return screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }
}
