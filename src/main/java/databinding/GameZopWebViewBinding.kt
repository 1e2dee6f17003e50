/*
 * Binds a layout holding one WebView, inflated without a parent by inflate and found by id once at
 * construction.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import co.valmera.app.R

/** View binding of layout/game_zop_web_view (hand-written). */
class GameZopWebViewBinding private constructor(val root: View) {
    val webView: WebView = root.findViewById(R.id.webView)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = GameZopWebViewBinding(inflater.inflate(R.layout.game_zop_web_view, null, false))
    }
}
