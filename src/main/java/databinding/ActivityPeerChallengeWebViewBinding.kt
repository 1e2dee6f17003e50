package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import co.valmera.app.R

/** View binding of layout/activity_peer_challenge_web_view (hand-written); the screen finds its toolbar and progress itself. */
class ActivityPeerChallengeWebViewBinding private constructor(val root: View) {
    val webView: WebView = root.findViewById(R.id.webView)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityPeerChallengeWebViewBinding(inflater.inflate(R.layout.activity_peer_challenge_web_view, null, false))
    }
}
