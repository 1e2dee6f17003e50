/*
 * Hosts a web game in a WebView. It loads an http or https URL passed as the EXT_GAME_URL extra
 * and closes with an error message when the URL is missing or has another scheme. onCreate
 * validates the URL, configures the WebView settings and cookies, attaches GameWebViewClient and
 * loads the page, and onDestroy clears the cache and destroys the view. GameWebViewClient keeps
 * link clicks inside the WebView while the current page is on one of a few listed hosts and hands
 * every other link to an external app.
 */
package co.valmera.app.ui.common.game

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import databinding.GameZopWebViewBinding
import java.net.MalformedURLException
import java.net.URL

class GameZopWebViewActivity : BaseActivity() {

    lateinit var binding: GameZopWebViewBinding
    private var gameUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = GameZopWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both a missing extra and an empty string fail here, before any WebView setup, and the
        // return keeps the code below from running after finish().
        if (!intent.hasExtra("EXT_GAME_URL") || TextUtils.isEmpty(intent.getStringExtra("EXT_GAME_URL"))) {
            showError(getString(R.string.invalid_link))
            finish()
            return
        }
        gameUrl = intent.getStringExtra("EXT_GAME_URL")
        if (!isWebUrl(gameUrl)) {
            showError(getString(R.string.invalid_link))
            finish()
            return
        }
        binding.webView.isSoundEffectsEnabled = true
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.setGeolocationEnabled(true)
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.allowContentAccess = true
        binding.webView.settings.databaseEnabled = true
        binding.webView.settings.loadsImagesAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        // An alpha of 1 out of 255 makes the background almost fully transparent black.
        binding.webView.setBackgroundColor(Color.argb(1, 0, 0, 0))
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.databaseEnabled = true

        // Third-party cookies are accepted only on Lollipop and later, where this API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        binding.webView.settings.allowFileAccess = false
        binding.webView.webViewClient = GameWebViewClient()
        binding.webView.loadUrl(gameUrl ?: "")
    }

    private fun isWebUrl(url: String?): Boolean {
        val scheme = url?.let { Uri.parse(it).scheme?.lowercase() } ?: return false
        return scheme == "https" || scheme == "http"
    }


    /**
     * The cache is cleared and the view destroyed after super.onDestroy. binding is already set
     * even when onCreate finished early, because inflate runs before the URL checks.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding.webView.clearCache(true)
        binding.webView.destroy()
    }

    private class GameWebViewClient : WebViewClient() {

        /**
         * Decides by the host of the page currently shown, not by the clicked URL. It always
         * returns true so the WebView never loads the link on its own, and the in-app case calls
         * loadUrl explicitly.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            url: String?,
        ): Boolean {
            super.shouldOverrideUrlLoading(view, url)
            var host = ""
            try {
                // If the current URL can't be parsed, host stays empty, so the link is opened
                // externally.
                val originalUrl = URL(view?.url)
                host = originalUrl.host
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            if (view != null) {
                // While on the game or payment pages, keep navigation inside the WebView; otherwise open externally
                if (host.contains("gamezop.com") || host.contains("securegw.paytm.in") || host.contains("hdfcbank.com")) {
                    view.loadUrl(url ?: "")
                } else {
                    url?.let { openExternalUrl(view, it) }
                }
            }
            return true
        }


        private fun openExternalUrl(
            view: WebView,
            mUrl: String,
        ) {
            // Starts the intent only when at least one activity can handle it and otherwise shows
            // a toast, so startActivity is never called without a handler.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(mUrl))
            val list = view.context.packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size > 0) {
                view.context.startActivity(i)
            } else {
                Toast.makeText(view.context, ValmeraApplication.instance.getString(R.string.no_application_found), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    companion object

}
