/*
 * Tests the game web screen and the peer challenge web screen through Robolectric, checking the
 * URL their WebView loads and driving the page's JavaScript bridge by calling its methods
 * directly. The peer challenge is opened from the student home's card or from a deep link; a test
 * started from the bridge opens as a web test, a CMS page or an instructions screen, depending on
 * its batch test id. Back from the bridge and the end of a web test both give the caller
 * INT_ACTIVITY_RESULT_CODE. A missing or foreign link makes either screen finish with a toast
 * instead of loading.
 */
package co.valmera.app.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.home.HomeKit
import co.valmera.app.login.LoginKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.common.game.GameZopWebViewActivity
import co.valmera.app.tests.TestsKit
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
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

/** The web game and the peer challenge ( from the student home's card and its link, and the tests it opens). */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    /**
     * The card opens this address as it is; the deep link carries it base64-encoded with a {hash}
     * placeholder.
     */
    private val page = "https://challenge.valmera.co/peer"

    /**
     * A null url puts a null extra, which the first test uses as the missing-link case.
     */
    private fun game(url: String?) = AppDriver.launch(GameZopWebViewActivity::class.java,
        Intent(app, GameZopWebViewActivity::class.java).putExtra("EXT_GAME_URL", url))

    private fun peerChallenge(intent: Intent) = AppDriver.launch(PeerChallengeWebViewActivity::class.java,
        intent.setClass(app, PeerChallengeWebViewActivity::class.java))

    private fun studentHome(): StudentHomeActivity {
        HomeKit.signIn()
        // Waits for the card's text so callers can click it straight away.
        return HomeKit.launchHome().also { home -> AppDriver.settle { TestsKit.textView(home, "Peer challenge") != null } }
    }

    /** The peer challenge as the student home's card opens it. */
    private fun peerChallengeFromCard(home: StudentHomeActivity): PeerChallengeWebViewActivity {
        TestsKit.textView(home, "Peer challenge")!!.performClick()
        return AppDriver.follow(AppDriver.nextStarted(home)!!) as PeerChallengeWebViewActivity
    }

    /**
     * Takes the WebView as the first child of the content frame, which holds only while the
     * WebView is the root of the screen's content view.
     */
    private fun Activity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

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
    fun homeCardOpensThePeerChallenge_bridgeRefreshesTheTokenAndLaunchesTheTest_backHandsBack2333() {
        val home = studentHome()
        val screen = peerChallengeFromCard(home)
        val web = shadowOf(screen.binding.webView)
        assertEquals(page, web.lastLoadedUrl)
        assertEquals("Peer challenge", screen.supportActionBar!!.title)
        // JS_BRIDGE is the name the interface was added under; the later tests look it up with the
        // literal mobile.
        val bridge = web.getJavascriptInterface(PeerChallengeWebViewActivity.JS_BRIDGE) as PeerChallengeWebViewActivity.JsBridge
        val token = app.getDataManager().getAccessToken()
        bridge.getRefreshAccessToken()
        // The token refresh is asynchronous, so settle waits until the stored token differs from
        // the one read before the call.
        assertTrue(AppDriver.settle { app.getDataManager().getAccessToken() != token })

        // A ProProfs test opens in the web test screen; its end hands the result back.
        bridge.attemptTestCallback("""{"batchTestId":9001}""")
        val request = AppDriver.nextStarted(screen)!!
        val test = AppDriver.follow(request) as WebTestActivity
        assertEquals("https://tests.valmera.co/t/4001", shadowOf(test.webView()).lastLoadedUrl)
        // Even a cancelled web test with no data makes the peer challenge set its result code and
        // finish.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(PeerChallengeWebViewActivity.INT_ACTIVITY_RESULT_CODE, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)

        // The page's back: the caller gets the result set when the screen starts closing.
        val other = peerChallengeFromCard(home)
        var resultAtClose: Int? = null
        // A callback added last runs first, so it records the result code at the moment back
        // starts. It then disables itself and dispatches back again, so the screen's own handling
        // closes it.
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
    fun peerChallengeOpensACmsTestInTheWebView_aNativeTestAtItsInstructions() {
        val home = studentHome()
        val cms = peerChallengeFromCard(home)
        (shadowOf(cms.binding.webView).getJavascriptInterface("mobile") as PeerChallengeWebViewActivity.JsBridge)
            .attemptTestCallback("""{"batchTestId":9002}""")
        val cmsPage = AppDriver.follow(AppDriver.nextStarted(cms)!!) as CMSWebviewActivity
        assertEquals("https://cms.valmera.co/t/4002", shadowOf(cmsPage.webView()).lastLoadedUrl)

        val native = peerChallengeFromCard(home)
        (shadowOf(native.binding.webView).getJavascriptInterface("mobile") as PeerChallengeWebViewActivity.JsBridge)
            .attemptTestCallback("""{"batchTestId":9003}""")
        val instructions = AppDriver.follow(AppDriver.nextStarted(native)!!) as InstructionsActivity
        // Unlike the web-test case, the peer challenge finishes as soon as it opens the
        // instructions, without waiting for a result.
        assertTrue(native.isFinishing)
        val shown = listOf("Trigonometry challenge", "20 questions in 30 minutes: 4 marks for a right answer, 1 off for a wrong one.")
        // The instructions are filled in after the screen starts, so settle waits until the name
        // and the marking text are shown.
        assertTrue(AppDriver.settle { AppDriver.visibleTexts(instructions).containsAll(shown) })
    }

    @Test
    fun peerChallengeLinkCarriesTheUserHash_anotherSiteOrNoUrlIsRefused() {
        // Only signs the student in; the deep link opens the peer challenge without going through
        // home.
        LoginKit.signInStudent()
        val encoded = Base64.getEncoder().encodeToString("$page?u={hash}".toByteArray())
        // The link's path carries the encoded page, the title Weekly duel with its space escaped,
        // and 801.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.valmera.co/peer-challenge/open/$encoded/Weekly%20duel/801"))
        assertEquals(PeerChallengeWebViewActivity::class.java.name,
            app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val screen = peerChallenge(link)
        // The {hash} placeholder is replaced by 64 lowercase hex characters.
        assertTrue(shadowOf(screen.binding.webView).lastLoadedUrl.matches(Regex("${Regex.escape(page)}\\?u=[0-9a-f]{64}")))
        assertEquals("Weekly duel", screen.supportActionBar!!.title)
        assertTrue(shadowOf(screen.binding.webView).getJavascriptInterface(PeerChallengeWebViewActivity.JS_BRIDGE) != null)

        // A link to another site in the page opens in the browser; the bridge's view stays on the page.
        val loaded = shadowOf(screen.binding.webView).lastLoadedUrl
        // A link to another host is passed to the system as a started activity with that URL, and
        // the WebView's last loaded URL stays on the page.
        shadowOf(screen.binding.webView).webViewClient.shouldOverrideUrlLoading(screen.binding.webView, "https://elsewhere.example/p")
        assertEquals(loaded, shadowOf(screen.binding.webView).lastLoadedUrl)
        assertEquals("https://elsewhere.example/p", AppDriver.nextStarted(screen)!!.dataString)

        // No page, or a link carrying another site's address, is refused.
        val elsewhere = Base64.getEncoder().encodeToString("https://elsewhere.example/p?u={hash}".toByteArray())
        // An intent with no data, and a link whose encoded page is on another host, both make the
        // screen finish without loading anything and show error_loading_data.
        for (bad in listOf(Intent(), Intent(Intent.ACTION_VIEW, Uri.parse("https://app.valmera.co/peer-challenge/open/$elsewhere/x/801")))) {
            val refused = peerChallenge(bad)
            assertTrue(refused.isFinishing)
            assertEquals(null, shadowOf(refused.binding.webView).lastLoadedUrl)
            assertEquals(app.getString(R.string.error_loading_data), ShadowToast.getTextOfLatestToast())
        }
    }
}
