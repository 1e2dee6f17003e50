package co.valmera.app.ui.antmedia.ui.session.activities

import android.app.Activity
import androidx.media3.ui.PlayerView
import co.valmera.app.R

/** Releases the HLS player shown in the live screen's player view. */
class DisposeHlsTask(private val activity: Activity) : Runnable {
    override fun run() {
        activity.findViewById<PlayerView>(R.id.playerView)?.let { view ->
            view.player?.release()
            view.player = null
        }
    }
}
