package co.valmera.app.home

import android.content.Intent
import co.valmera.app.AppDriver
import co.valmera.app.data.network.ApiService
import co.valmera.app.login.LoginKit
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import data.DataManager
import org.robolectric.Shadows.shadowOf

/** Shared set-up of the student home tests: a signed-in student sent home by the login landing screen. */
internal object HomeKit {
    /** A second seeded student, whose own course card the dismissal test may spend. */
    const val KIRAN = "9876500004"

    /** Signs a seeded student in without building the app's own client (so [LoginKit.backendDown] still applies). */
    fun signIn(mobile: String = LoginKit.STUDENT) {
        AppDriver.backend.trustProfileToken("home-$mobile", mobile)
        val session = DataManager(LoginKit.app, ApiService.create(AppDriver.backend.baseUrl()))
        session.saveLogin(session.login(null, null, 0, 0, null, "home-$mobile", null).blockingGet())
    }

    /** The home the login landing starts for the signed-in student, the landing's own [extras] passed on. */
    fun launchHome(extras: Intent = Intent(), ready: (StudentHomeActivity) -> Boolean = { it.stickyCardLoaded() }): StudentHomeActivity {
        val landing = LoginKit.launchLanding(Intent(LoginKit.app, LoginLandingActivity::class.java).putExtras(extras))
        val home = AppDriver.follow(LoginKit.opened(landing).last()) as StudentHomeActivity
        AppDriver.settle { ready(home) }
        AppDriver.settle(300)
        return home
    }

    private fun StudentHomeActivity.stickyCardLoaded() =
        binding.bottomView.menu.size() > 0 && studentHomeViewModel.getStickyCardLiveData().value?.data != null

    /** The screens the home has started so far (newest first), taken off its list. */
    fun StudentHomeActivity.takeStarted(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList()

    fun StudentHomeActivity.tabTitles() = (0 until binding.bottomView.menu.size()).map { binding.bottomView.menu.getItem(it).title.toString() }
}
