package co.valmera.app.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.ApiService
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import data.DataManager
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up of the login tests: saved org settings, a signed-in student, the screens a screen opens. */
internal object LoginKit {
    const val STUDENT = "9876543210"
    const val STUDENT_HOME = "co.valmera.app.ui.student.home.StudentHomeActivity"
    val app: ValmeraApplication get() = RuntimeEnvironment.getApplication() as ValmeraApplication

    /** The org settings an earlier launch saved, changed by [change]; written without building the app's own client. */
    fun savedOrgSettings(change: OrgSettingsResponse.OrgSettings.() -> Unit = {}) {
        val store = DataManager(app, ApiService.create(AppDriver.backend.baseUrl()))
        val settings = store.getOrgSettingsResponse() ?: store.fetchOrgSettings().blockingGet()
        settings.data!!.change()
        store.setOrgSettingsResponse(settings)
    }

    /** Signs the seeded student in (as a verified profile token would). */
    fun signInStudent() {
        AppDriver.backend.trustProfileToken("kit-token", STUDENT)
        val session = app.getDataManager()
        session.saveLogin(session.login(null, null, 0, 0, null, "kit-token", null).blockingGet())
    }

    /** Runs [block] with the app's server address pointing at a closed port (the app's client is built inside it). */
    fun backendDown(block: () -> Unit) {
        AppDriver.backend
        System.setProperty("valmera.baseUrl", "http://127.0.0.1:1/")
        try {
            block()
        } finally {
            System.setProperty("valmera.baseUrl", AppDriver.backend.baseUrl())
        }
    }

    fun launchLanding(intent: Intent? = null): LoginLandingActivity =
        AppDriver.launch(LoginLandingActivity::class.java, intent).also { landing ->
            AppDriver.settle { landing.isFinishing || landing.binding.tvLoginHint.text.isNotEmpty() }
        }

    /** The login pager as the UTIL_LOGIN_REGISTRATION deeplink opens it, after its delayed page set-up. */
    fun launchSheet(level: String = "level_1", paramTwo: String? = "0"): LoginBottomSheetActivity {
        val model = DeeplinkModel().apply { screen = "UTIL_LOGIN_REGISTRATION"; paramOne = level; this.paramTwo = paramTwo }
        val sheet = AppDriver.launch(LoginBottomSheetActivity::class.java,
            Intent(app, LoginBottomSheetActivity::class.java).putExtra("DEEPLINK_MODEL", model))
        AppDriver.settle { sheet.findViewById<ViewPager>(R.id.viewPager)!!.adapter != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return sheet
    }

    /** The in-app screens [from] opened, in order, waiting up to [timeoutMs] for the first. */
    fun opened(from: Activity, timeoutMs: Long = 20000): List<Intent> {
        val all = mutableListOf<Intent>()
        // Robolectric hands out the latest started screen first.
        val drain = { all += generateSequence { shadowOf(from).nextStartedActivity }.filter { it.component != null }.toList().reversed() }
        AppDriver.settle(timeoutMs) { drain(); all.isNotEmpty() }
        AppDriver.settle(200)
        drain()
        return all
    }

    fun classes(intents: List<Intent>) = intents.map { it.component!!.className }
}
