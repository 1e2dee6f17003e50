/*
 * Opens a YouTube watch page for the key in the PARAM_VIDEO_ID extra, inside a WebView with
 * JavaScript enabled that fills the whole screen. The screen closes at once when that extra is
 * missing. createIntent packs the key together with the other player extras for a caller, and
 * onCreate reads only the key.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.ytcustom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** Plays the YouTube video `PARAM_VIDEO_ID` in a web view of its YouTube page (no YouTube player is served here). */
open class YTPlayerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.resources_player_title)
        // finish() returns Unit, so a missing key ends onCreate before any view is created.
        val key = intent.getStringExtra("PARAM_VIDEO_ID") ?: return finish()
        val page = WebView(this)
        page.settings.javaScriptEnabled = true
        // Setting a plain WebViewClient makes the view load the links the page follows itself
        // instead of handing them to a browser.
        page.webViewClient = WebViewClient()
        setContentView(page)
        // The key is URL-encoded so characters such as & or # cannot change the query.
        page.loadUrl(YOUTUBE_PAGE + Uri.encode(key))
    }

    companion object {
        const val YOUTUBE_PAGE = "https://www.youtube.com/watch?v="

        fun createIntent(
            context: Context, isHtml: Boolean, speedControl: Boolean, videoKey: String?, sourceId: String?,
            sourceType: String?, resourceId: Int?, shareData: AppSharingData?
        ): Intent = Intent(context, YTPlayerActivity::class.java)
            .putExtra("PARAM_IS_HTML", isHtml)
            .putExtra("PARAM_SPEED_CONTROL", speedControl)
            .putExtra("PARAM_VIDEO_ID", videoKey)
            .putExtra("PARAM_SOURCE_ID", sourceId)
            .putExtra("PARAM_SOURCE", sourceType)
            .putExtra("PARAM_VIDEO_RESOURCE_ID", resourceId)
            .putExtra("PARAM_SHAREABILITY_DATA", shareData)
    }
}
