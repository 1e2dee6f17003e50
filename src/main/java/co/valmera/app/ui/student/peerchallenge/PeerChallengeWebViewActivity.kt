/*
 * Shows a peer-challenge web page in a WebView that cannot be screenshotted, and turns calls from
 * that page into native test launches. onCreate takes the page URL either from an ACTION_VIEW
 * deeplink, copying it into the intent extras, or straight from the extras, and closes when
 * isTrustedPage rejects it. setupWebView then attaches PeerChallengeViewModel observers and loads
 * the page. The page calls back through JsBridge, which asks the view model for a token refresh or
 * a test link. The test-link observer opens WebTestActivity, CMSWebviewActivity or
 * InstructionsActivity, and once a test has launched the screen closes with
 * INT_ACTIVITY_RESULT_CODE.
 */
package co.valmera.app.ui.student.peerchallenge

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.peerchallenge.BatchDetailModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.cryst.R

import com.google.gson.Gson

import databinding.ActivityPeerChallengeWebViewBinding

import network.NetworkUtils

import data.DataManager

import prefs.PreferenceHelper

import viewmodel.PeerChallengeViewModel

import helper.NetworkHelper

import java.net.URI
import javax.inject.Inject

class PeerChallengeWebViewActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var preferenceHelper: PreferenceHelper

    @Inject
    lateinit var networkHelper: NetworkHelper

    lateinit var binding: ActivityPeerChallengeWebViewBinding
    var viewModel: PeerChallengeViewModel? = null
    var progressBar: ProgressBar? = null
    var url: String? = null
    var testName: String? = null
    /**
     * Set by the test-link observer before it starts a test, and read in onResume so that coming
     * back from that test closes this screen.
     */
    var hasTestLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivityPeerChallengeWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        progressBar = findViewById(co.valmera.app.R.id.pbPeerChallenge)
        // Injection and view model creation happen here, before the deeplink block below calls
        // viewModel.isLoggedIn.
        initViewModel()

        if (shouldBlockAccess()) {
            showAccessBlockedDialog()
            return
        }

        if (intent.action == Intent.ACTION_VIEW) {
            viewModel?.let {
                if (it.isLoggedIn()) {
                    try {
                        val uri = intent.data

                        // A missing data URI throws here; the catch below logs it and leaves
                        // PARAM_URL unset.
                        val path: List<String> = uri!!.pathSegments

                        // The deeplink carries the Base64-encoded page URL at index 2, an optional title at index 3
                        // and the batch whose tests the page opens at index 4
                        if (path.count() > 2) {
                            // Malformed Base64 throws IllegalArgumentException, which is caught
                            // below, so no URL extra is written.
                            var url = String(Base64.decode(path[2], android.util.Base64.DEFAULT),
                                charset("UTF-8"))

                            // The {hash} placeholder becomes the user's hash, or is removed when
                            // none exists; for example "p?u={hash}" with hash "ab12" becomes
                            // "p?u=ab12".
                            if(url.contains("{hash}")) {
                                val userHash = viewModel?.getUserHash() ?: ""
                                url = url.replace("{hash}", userHash)
                            }
                            intent.putExtra(PARAM_URL,url)

                            if (path.count() > 3) {
                                intent.putExtra(PARAM_TITLE, path[3])
                            }
                            // Only a numeric fifth segment becomes a batch id; a non-numeric one
                            // leaves the extra out, and then no JS bridge is attached.
                            path.getOrNull(4)?.toIntOrNull()?.let { intent.putExtra(PARAM_BATCH_ID, it) }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Only a page of the app's own site gets the bridge and the user's hash.
        if (!isTrustedPage(intent.getStringExtra(PARAM_URL))) {
            // This branch also catches a deeplink that failed to decode or a user who is not
            // logged in, because PARAM_URL is then absent and isTrustedPage(null) returns false.
            showToast(co.valmera.app.R.string.error_loading_data)
            finish()
            return
        }

        // The title falls back to the app name when the extra is missing.
        val title = intent.getStringExtra(PARAM_TITLE) ?: getString(co.valmera.app.R.string.app_name)
        url = intent.getStringExtra(PARAM_URL) ?: ""
        testName = intent.getStringExtra(PARAM_TEST_NAME) ?: ""
        setupToolbar(title)
        setupWebView()
    }

    fun initViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(PeerChallengeViewModel::class.java)
    }

    fun setupToolbar(title: String) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = title
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        // The observers use this activity as their lifecycle owner, so they stop delivering once
        // it is destroyed.
        viewModel?.let { viewModel ->
            viewModel.getTestLinkLiveData()?.observe(this, { model: TestLinkModel ->
                val testLink = model.testLink
                // Set before branching, so every branch, including the one with a null testLink,
                // counts as launched.
                hasTestLaunched = true
                if (testLink != null && testLink.onlineTestType == AppConstants.TestSource.PRO_PROFS.value) {
                    val test = TestBaseModel()
                    test.testName = testName

                    val intent = Intent(this, WebTestActivity::class.java)
                        .putExtra("PARAM_TEST", test)
                        .putExtra("PARAM_URL", testLink.url)
                    startActivityForResult(intent, REQ_TEST_RESULT_OBJECTIVE)
                } else if (testLink?.isNative != null && testLink.isNative != AppConstants.TriState.YES.value) {
                    startActivityForResult(Intent(this, CMSWebviewActivity::class.java).apply {
                        putExtra("PARAM_CMS_URL", testLink.url)
                    }, CHAPTER_TEST_REQ_CODE)
                } else {
                    startActivity(Intent(this, InstructionsActivity::class.java).apply {
                        putExtra("PARAM_TEST_ID", testLink?.testId)
                        putExtra("PARAM_CMS_ACT", testLink?.cmsAccessToken)
                    })
                    // Finishing here means no activity result comes back from
                    // InstructionsActivity.
                    finish()
                }
            })

            viewModel.getCloseScreenLiveData()?.observe(this, {
                onBackPressed()
            })
        }

        binding.webView.settings.javaScriptEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.allowFileSchemeCookies()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        binding.webView.webViewClient = ProgressWebViewClient(progressBar)
        binding.webView.webChromeClient = ConsoleLogChromeClient()
        // The bridge needs a batch id for refreshAccessToken, so a page opened without
        // PARAM_BATCH_ID gets no bridge.
        val batchId = getBatchId()
        if (batchId != null) {
            binding.webView.addJavascriptInterface(
                JsBridge(
                    viewModel,
                    this,
                    batchId,
                    object : BackActionListener {
                        override fun onBackAction() {
                            // JavascriptInterface methods run on a WebView background thread, so
                            // the back action is moved to the UI thread.
                            this@PeerChallengeWebViewActivity.runOnUiThread {
                                onBackPressed()
                            }
                        }

                    }
                ), JS_BRIDGE
            )
        }

        // This software layer stays only below API 11; the when block below replaces it on API 11
        // to 18 and on KITKAT (19) and above, so API 21, for example, ends up with a hardware
        // layer.
        binding.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // Every load goes to the network, with no cached copy.
        binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // An https page may not load http sub-resources.
            binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        when {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) -> binding.webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            (Build.VERSION.SDK_INT in 11..18) -> binding.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
        }

        // url was set in onCreate, so orEmpty only applies if this runs with url still null.
        binding.webView.loadUrl(url.orEmpty())
    }

    override fun onBackPressed() {
        // Set before super so the caller receives INT_ACTIVITY_RESULT_CODE whether the user
        // pressed back, the bridge asked for it, or the close-screen event fired.
        setResult(INT_ACTIVITY_RESULT_CODE)
        super.onBackPressed()
        binding.webView.clearCache(true)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar Up button finishes without setResult, so the caller gets the default
            // cancelled result.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returning child, whatever its request code, closes this screen with
        // INT_ACTIVITY_RESULT_CODE.
        setResult(INT_ACTIVITY_RESULT_CODE)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the blocking dialog appears or goes away as the condition
        // changes while the screen stays open.
        if (shouldBlockAccess()){
            showAccessBlockedDialog()
        } else dismissAccessBlockedDialog()
        if (hasTestLaunched) {
            onBackPressed()
        }
    }

    /**
     * hasExtra is checked because getIntExtra's default 0 cannot tell a missing batch from batch
     * 0.
     */
    private fun getBatchId(): Int? =
        if (intent.hasExtra(PARAM_BATCH_ID)) intent.getIntExtra(PARAM_BATCH_ID, 0) else null

    interface BackActionListener {
        fun onBackAction()
    }

    /**
     * Page script reaches these methods as window.mobile.<name>; each method only forwards to the
     * view model or the back callback.
     */
    class JsBridge(
        val viewModel: PeerChallengeViewModel?,
        val context: Context,
        val batchId: Int,
        val callback: BackActionListener
    ) {
        @JavascriptInterface
        fun getRefreshAccessToken() {
            viewModel?.refreshAccessToken(batchId)
        }

        @JavascriptInterface
        fun attemptTestCallback(data: String) {
                // Only batchTestId is read from the page's JSON; Gson throws on malformed JSON.
                val batchDetailModel = Gson().fromJson(data, BatchDetailModel::class.java)
                viewModel?.fetchTestLink(batchDetailModel.batchTestId)
        }

        @JavascriptInterface
        fun backButtonPressed() {
            callback.onBackAction()
        }

        @JavascriptInterface
        fun onShareWhatsapp(data: String) {
            val deeplinkModel = Gson().fromJson(data, DeeplinkModel::class.java)

            // paramOne from the page's JSON is passed unchanged to the shareOnWhatsapp helper.
            CurrencyFormatter.Companion.getInstance().shareOnWhatsapp(deeplinkModel.paramOne, context)
        }

    }

    class ProgressWebViewClient(private val progressBar: ProgressBar?) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Another site opens in the browser, away from the bridge.
            if (isTrustedPage(url)) view.loadUrl(url)
            else runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            // Returning true means the WebView never navigates on its own; an allowed link is
            // loaded explicitly, and when no app handles an external link, runCatching drops the
            // failure.
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar?.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            when {
                // Being offline takes priority over the specific error; on M and above the
                // WebView's own error description is shown.
                !NetworkUtils.isNetworkAvailable(view.context) -> {
                    // Nothing in this screen makes the WebView visible again after this.
                    view.visibility = View.INVISIBLE
                    Toast.makeText(view.context,
                        view.context.resources.getString(co.valmera.app.R.string.no_internet_connection),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                    Toast.makeText(view.context, error.description.toString(), Toast.LENGTH_SHORT)
                        .show()
                else -> Toast.makeText(view.context,
                    view.context.resources.getString(co.valmera.app.R.string.label_error_load_single_exclamation),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    class ConsoleLogChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Page console output goes to logcat under the tag MSG.
            Log.d("MSG", consoleMessage.message())
            return super.onConsoleMessage(consoleMessage)
        }
    }

    companion object {
        const val PARAM_URL = "PARAM_URL"
        const val PARAM_TITLE = "PARAM_TITLE"
        const val PARAM_TEST_NAME = "PARAM_TEST_NAME"
        const val PARAM_BATCH_ID = "PARAM_BATCH_ID"
        /**
         * The result the caller receives when this screen closes by back, the close-screen event
         * or a finished test.
         */
        const val INT_ACTIVITY_RESULT_CODE = 2333
        const val CHAPTER_TEST_REQ_CODE = 101
        const val REQ_TEST_RESULT_OBJECTIVE = 1324
        /**
         * The name under which the bridge appears in page script.
         */
        const val JS_BRIDGE = "mobile"
        private const val TRUSTED_DOMAIN = "valmera.co"

        /** An https page of the app's own domain or one of its subdomains. */
        fun isTrustedPage(url: String?): Boolean {
            // URI throws on a null or malformed string, and runCatching turns either case into
            // false.
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            val host = uri.host?.lowercase() ?: return false
            // The scheme check is case-sensitive while the host is lowercased. The host must equal
            // TRUSTED_DOMAIN or end in a dot plus it, so a host that only ends in the same letters
            // without the dot fails.
            return uri.scheme == "https" && (host == TRUSTED_DOMAIN || host.endsWith(".$TRUSTED_DOMAIN"))
        }
    }
}
