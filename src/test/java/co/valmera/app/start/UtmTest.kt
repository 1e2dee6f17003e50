/*
 * Covers the install campaign from three entry points: the splash reading Play's install referrer
 * service, UtmUpdateService posting saved data, and the INSTALL_REFERRER broadcast. A fake store
 * package and a bound stub service make Robolectric's package manager answer referrer queries with
 * a chosen string. Started-service intents are drained from the shadow application to see which
 * actions the app requested, and the service itself is built and started directly, then the
 * backend's recorded UTM posts are polled.
 */
package co.valmera.app.start

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import co.valmera.app.AppDriver
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The install campaign read from Play, saved, and posted to the backend. */
@RunWith(RobolectricTestRunner::class)
class UtmTest {

    private val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication

    /** Installs a Play Store the Install Referrer library accepts, whose referrer service answers [referrer]. */
    private fun playReferrerAnswers(referrer: String) {
        // The package and service class the referrer library binds to.
        val play = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = play.packageName; longVersionCode = 80837300 })
        pm.addServiceIfNotPresent(play)
        pm.addIntentFilterForService(play, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Binding to that component hands back this stub; every call returns a new bundle with the
        // given referrer and fixed click and install-begin timestamps.
        shadowOf(app).setComponentNameAndServiceForBindService(play, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", 1700000000)
                putLong("install_begin_timestamp_seconds", 1700000100)
            }
        })
    }

    /** The actions UtmUpdateService was started with (the referrer service binding is also recorded as a start). */
    private fun utmServiceStarts() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == UtmUpdateService::class.java.name }.map { it.action }.toList()

    /** Runs the service as the system would for [intent] and waits until the backend holds a post with [campaign]. */
    private fun runService(intent: Intent, campaign: String): Boolean {
        // Creates the service and delivers one start with flags 0 and start id 1, as the system
        // would after startService.
        val service = Robolectric.buildService(UtmUpdateService::class.java, intent).create().startCommand(0, 1)
        // Waits up to 5000 ms for a backend post with this campaign; the service is destroyed
        // whatever the outcome.
        val posted = AppDriver.settle(5000) { AppDriver.backend.utmPosts().any { it.get("campaign")?.asString == campaign } }
        service.destroy()
        return posted
    }

    @Test
    fun splashSavesTheInstallCampaignAndStartsThePost() {
        // The referrer arrives URL-encoded and includes a gclid with no value.
        playReferrerAnswers("utm_source%3Dnewsletter%26utm_medium%3Demail%26gclid%26utm_campaign%3Dspring%20sale")
        AppDriver.launch(KSplashActivity::class.java)
        val dm = app.getDataManager()
        assertTrue(AppDriver.settle(5000) { dm.isInstallReferrerSaved() })
        val utm = dm.getSavedUtmData()!!
        // No utm_term is in the referrer, and it is saved as the string "null", not as null.
        assertEquals(listOf("newsletter", "email", "spring sale", "null"), listOf(utm.source, utm.medium, utm.campaign, utm.term))
        // The saved referrer URL is the decoded form, gclid kept as given.
        assertEquals("utm_source=newsletter&utm_medium=email&gclid&utm_campaign=spring sale", dm.getSavedReferrerUrl())
        // Exactly one service start, with the post action.
        assertEquals(listOf(UtmUpdateService.ACTION_POST_UTM), utmServiceStarts())
    }

    @Test
    fun emptyReferrerSavesNothing() {
        playReferrerAnswers("")
        val splash = AppDriver.launch(KSplashActivity::class.java)
        // Waiting for splash to move on gives any save the chance to happen before checking that
        // none did.
        AppDriver.nextStarted(splash, 8000)
        assertFalse(app.getDataManager().isInstallReferrerSaved())
        assertEquals(emptyList<String>(), utmServiceStarts())
    }

    @Test
    fun postUtmSendsTheSavedCampaign() {
        AppDriver.backend
        // Saves a campaign and referrer URL directly, so the post can be checked without Play.
        app.getDataManager().saveUtmData(UtmModel("google", "cpc", "camp-015", "maths", "banner", "a1"), "utm_source=google")
        assertTrue(runService(Intent(app, UtmUpdateService::class.java).setAction(UtmUpdateService.ACTION_POST_UTM), "camp-015"))
        val post = AppDriver.backend.utmPosts().last { it.get("campaign").asString == "camp-015" }
        assertEquals("google", post.get("source").asString)
        // referrerUrl in the post is the second argument given to saveUtmData.
        assertEquals("utm_source=google", post.get("referrerUrl").asString)
    }

    @Test
    fun installReferrerBroadcastSavesAndPostsTheCampaign() {
        AppDriver.backend
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_source=partner&utm_medium=referral&utm_campaign=camp-016"))
        // Runs pending main-thread work so the broadcast receiver has started the service.
        AppDriver.settle(0)
        val started = shadowOf(app).nextStartedService
        assertEquals(UtmUpdateService.ACTION_SAVE_UTM, started.action)
        // Running the intent the receiver built must save and then post the campaign parsed from
        // the referrer extra.
        assertTrue(runService(started, "camp-016"))
        assertEquals("partner", AppDriver.backend.utmPosts().last { it.get("campaign").asString == "camp-016" }.get("source").asString)

        // Without a referrer extra the service is handed "".
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName).putExtra("other", 1))
        AppDriver.settle(0)
        val withoutReferrer = shadowOf(app).nextStartedService
        assertEquals(UtmUpdateService.ACTION_SAVE_UTM, withoutReferrer.action)
        // PARAM_UTM_DATA is an empty string, not absent, when the broadcast has no referrer.
        assertEquals("", withoutReferrer.getStringExtra(UtmUpdateService.PARAM_UTM_DATA))
    }
}
