/*
 * Streams the url of the ContentBaseModel in PARAM_CONTENT in the layout's PlayerView. It finishes
 * at once when the extra or its url is missing. The player is built in onCreate and released in
 * onDestroy.
 */
package co.valmera.app.ui.common.offline.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseActivity

/** Streams a hosted video (the url of `PARAM_CONTENT`) with media3's player. */
class OnlineExoPlayerActivity : BaseActivity() {

    /**
     * Stays null when onCreate finishes early, which the safe call in onDestroy allows for.
     */
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        setTitle(R.string.resources_player_title)
        // finish() returns Unit, so the Elvis branch ends onCreate before any player is built.
        val url = intent.getParcelableExtra<ContentBaseModel>("PARAM_CONTENT")?.url ?: return finish()
        player = ExoPlayer.Builder(this).build().also {
            requireViewById<PlayerView>(R.id.playerView).player = it
            it.setMediaItem(MediaItem.fromUri(url))
            it.prepare()
            // Starts playback as soon as preparation has buffered enough, with no extra call
            // needed.
            it.playWhenReady = true
        }
    }

    override fun onDestroy() {
        // Frees the player's decoders and resources. Without this they would outlive the activity.
        player?.release()
        super.onDestroy()
    }

    companion object {
        /** [source] 2: a batch's resources. */
        fun createIntent(context: Context, content: ContentBaseModel, source: Int): Intent =
            Intent(context, OnlineExoPlayerActivity::class.java).putExtra("PARAM_CONTENT", content).putExtra("PARAM_SOURCE", source)
    }
}
