/*
 * Picks the language at position 1 as a parent, then checks that the choice is saved and applied
 * once the splash runs again. The row tap shows the lanuage_updated toast naming Hindi and
 * finishes the screen. Relaunching KSplashActivity and waiting for the screen it starts next lets
 * it run, after which both the stored choice and the app's locale must read "hi".
 */
package co.valmera.app.settings

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.settings.SettingsKit.app
import co.valmera.app.ui.common.settings.lanuage.ChangeLanguageActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The chosen language is applied, and applied again by the launcher after a restart. */
@RunWith(RobolectricTestRunner::class)
class ChangeLanguageTest {

    @Test
    fun chosenLanguageStaysAfterRestart() {
        SettingsKit.signIn(SettingsKit.PARENT)
        val screen = AppDriver.launch(ChangeLanguageActivity::class.java, Intent(app, ChangeLanguageActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.rvLanguages)!!
        // Position 1 is bound after layout, so the click waits until its view holder exists.
        AppDriver.settle { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(app.getString(R.string.lanuage_updated, "Hindi"), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)

        val splash = AppDriver.launch(KSplashActivity::class.java)
        // The started intent is not used; waiting for it only lets the splash finish its start-up
        // work.
        AppDriver.nextStarted(splash, 8000)
        assertEquals("hi", app.getDataManager().getSelectedLanguage())
        assertEquals("hi", app.resources.configuration.locales[0].language)
    }
}
