package co.valmera.app

import co.valmera.app.ui.common.splash.KSplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): launches the app at KSplashActivity against the replacement backend, follows each screen
 * it hands on to and prints the screen's name and visible texts. Not part of the test run (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        var screen: android.app.Activity = AppDriver.launch(KSplashActivity::class.java)
        for (step in 0 until 6) {
            println("== ${screen.javaClass.simpleName}: ${AppDriver.visibleTexts(screen)}")
            val next = AppDriver.nextStarted(screen, 8000) ?: break
            if (next.component == null) {
                println("== (leaves the app: ${next.action} ${next.dataString ?: ""})")
                break
            }
            screen = AppDriver.follow(next)
        }
    }
}
