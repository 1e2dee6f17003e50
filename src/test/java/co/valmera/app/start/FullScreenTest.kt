/*
 * Opens the full-screen promo with or without a JSON deeplink and checks where it sends the user:
 * a valid extra makes the image tap open the target tab, while a missing or unparseable one closes
 * the screen to login landing.
 */
package co.valmera.app.start

import android.content.Intent
import android.view.View
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.ui.common.fullscreen.FullScreenActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The full-screen promo image and its click target. */
@RunWith(RobolectricTestRunner::class)
class FullScreenTest {

    /**
     * A null deeplink leaves the extra out entirely, so "missing" and "not JSON" are two distinct
     * cases.
     */
    private fun open(deeplink: String?) = AppDriver.launch(FullScreenActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), FullScreenActivity::class.java).apply { deeplink?.let { putExtra("PARAM_DEEP_LINK", it) } })

    @Test
    fun tapOpensTheTargetScreen() {
        // paramOne is an image URL on the test backend and paramTwo the target screen name, which
        // must come back as PARAM_TAB_NAME.
        val screen = open("""{"paramOne":"${AppDriver.backend.baseUrl()}promo.png","paramTwo":"SCREEN_CHATS"}""")
        screen.findViewById<View>(R.id.fullScreenImage)!!.performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(StudentHomeActivity::class.java.name, next.component!!.className)
        assertEquals("SCREEN_CHATS", next.getStringExtra("PARAM_TAB_NAME"))
    }

    @Test
    fun missingOrBadExtraClosesToLoginLanding() {
        // Both inputs must finish the screen and start login landing.
        for (extra in listOf(null, "not json")) {
            val screen = open(extra)
            assertTrue(screen.isFinishing)
            assertEquals(LoginLandingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
    }
}
