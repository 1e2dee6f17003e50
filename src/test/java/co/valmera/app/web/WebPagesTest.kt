package co.valmera.app.web

import android.content.Intent
import android.net.Uri
import androidx.activity.OnBackPressedCallback
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.game.GameZopWebViewActivity
import co.valmera.app.ui.student.peerchallenge.PeerChallengeWebViewActivity
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Base64

/** Jobs 03.10 (web game) and 03.11 (peer challenge), opened as their deeplinks open them. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    private val page = "https://challenge.valmera.co/peer"

    private fun game(url: String?) = AppDriver.launch(GameZopWebViewActivity::class.java,
        Intent(app, GameZopWebViewActivity::class.java).putExtra("EXT_GAME_URL", url))

    private fun peerChallenge(intent: Intent) = AppDriver.launch(PeerChallengeWebViewActivity::class.java,
        intent.setClass(app, PeerChallengeWebViewActivity::class.java))

    @Test
    fun gameOpensItsPage_aMissingOrNonWebLinkIsRefused() {
        val url = "https://www.gamezop.com/g/SkhljT2fdgb"
        assertEquals(url, shadowOf(game(url).binding.webView).lastLoadedUrl)
        for (bad in listOf(null, "intent://gamezop.com/g/1")) {
            val screen = game(bad)
            assertTrue(screen.isFinishing)
            assertEquals(app.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun peerChallengeOpensItsPage_bridgeLaunchesTheTest_backHandsBack2333() {
        LoginKit.signInStudent()
        val model = DeeplinkModel().apply { screen = "PEER_CHALLENGE"; paramOne = page; paramTwo = "Peer challenge" }
        val open = {
            peerChallenge(Intent().putExtra("DEEPLINK_MODEL", model).putExtra(PeerChallengeWebViewActivity.PARAM_URL, page)
                .putExtra(PeerChallengeWebViewActivity.PARAM_TITLE, "Peer challenge")
                .putExtra(PeerChallengeWebViewActivity.PARAM_BATCH_ID, 801))
        }
        val screen = open()
        val web = shadowOf(screen.binding.webView)
        assertEquals(page, web.lastLoadedUrl)
        assertEquals("Peer challenge", screen.supportActionBar!!.title)
        val bridge = web.getJavascriptInterface(PeerChallengeWebViewActivity.JS_BRIDGE) as PeerChallengeWebViewActivity.JsBridge
        bridge.attemptTestCallback("""{"batchTestId":9001}""")
        val test = AppDriver.nextStarted(screen)!!
        assertEquals(WebTestActivity::class.java.name, test.component!!.className)
        assertEquals("https://tests.valmera.co/t/4001", test.getStringExtra("PARAM_URL"))

        // The caller gets the result set when the screen starts closing.
        val other = open()
        var resultAtClose: Int? = null
        other.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                resultAtClose = shadowOf(other).resultCode
                isEnabled = false
                other.onBackPressedDispatcher.onBackPressed()
            }
        })
        (shadowOf(other.binding.webView).getJavascriptInterface("mobile") as PeerChallengeWebViewActivity.JsBridge).backButtonPressed()
        assertEquals(PeerChallengeWebViewActivity.INT_ACTIVITY_RESULT_CODE, resultAtClose)
        assertTrue(other.isFinishing)
    }

    @Test
    fun peerChallengeLinkCarriesTheUserHash_noUrlIsRefused() {
        LoginKit.signInStudent()
        val encoded = Base64.getEncoder().encodeToString("$page?u={hash}".toByteArray())
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.valmera.co/peer-challenge/open/$encoded/Weekly%20duel"))
        assertEquals(PeerChallengeWebViewActivity::class.java.name,
            app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val screen = peerChallenge(link)
        assertTrue(shadowOf(screen.binding.webView).lastLoadedUrl.matches(Regex("${Regex.escape(page)}\\?u=[0-9a-f]{64}")))
        assertEquals("Weekly duel", screen.supportActionBar!!.title)

        val refused = peerChallenge(Intent())
        assertTrue(refused.isFinishing)
        assertEquals(app.getString(R.string.error_loading_data), ShadowToast.getTextOfLatestToast())
    }
}
