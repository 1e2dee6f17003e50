package co.valmera.app.ui.common.aboutus

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.ui.base.BaseActivity

/** The in-app web view: shows the page of `PARAM_URL`, signed in with `PARAM_ACCESS_TOKEN` when one is given. */
open class CommonWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        val url = pageUrl() ?: return finish()
        val token = intent.getStringExtra(PARAM_ACCESS_TOKEN)
        webView.loadUrl(url, if (token == null) emptyMap() else mapOf("Authorization" to "Bearer $token"))
    }

    /** The page to show; a screen handed it under another extra reads it there. */
    protected open fun pageUrl(): String? = intent.getStringExtra(PARAM_URL)

    companion object {
        const val PARAM_URL = "PARAM_URL"
        const val PARAM_ACCESS_TOKEN = "PARAM_ACCESS_TOKEN"
    }
}
