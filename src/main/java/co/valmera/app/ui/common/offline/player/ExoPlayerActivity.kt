package co.valmera.app.ui.common.offline.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.RevolveTextView
import utils.ViewUtils
import v4.Content

/**
 * The offline video player: plays a downloaded video from the offline manager's download cache, the item
 * handed as PARAM_CONTENT (the files list, which reloads on RESULT_OK) or as PARAM_URI and PARAM_CONTENT_ID
 * ([co.valmera.app.ui.common.offline.manager.OfflineManager.playOffline]). A DRM video whose licence needs renewal is
 * not played. [watermarkShowStatus] turns its moving watermark on app-wide.
 */
class ExoPlayerActivity : BaseActivity() {

    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as ValmeraApplication
        val offlineManager = app.getOfflineManager()
        val content = intent.getSerializableExtra("PARAM_CONTENT") as Content?
            ?: offlineManager.getContents(null).firstOrNull { it.id == intent.getStringExtra("PARAM_CONTENT_ID") }
        title = content?.title ?: getString(R.string.drawer_player_title)
        if (content != null && ViewUtils.hasValue(content.drmLicense) &&
            OfflinePlayerHelper.isAvailable(content.drmLicense, content.assetId ?: "")) {
            showError(R.string.drm_video_sync_required)
            finish()
            return
        }

        val playerView = PlayerView(this)
        setContentView(FrameLayout(this).apply {
            addView(playerView)
            if (watermarkShowStatus) addView(RevolveTextView(context))
        })
        // Read from the download cache only: nothing is fetched from the network.
        player = ExoPlayer.Builder(this, app.buildRenderersFactory(true))
            .setMediaSourceFactory(DefaultMediaSourceFactory(CacheDataSource.Factory().setCache(offlineManager.downloadCache)))
            .build().also {
                playerView.player = it
                it.setMediaItem(MediaItem.fromUri(intent.getStringExtra("PARAM_URI") ?: content?.path.orEmpty()))
                it.prepare()
                it.play()
            }
        setResult(RESULT_OK)
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    companion object {
        var watermarkShowStatus: Boolean = false

        /** Plays a downloaded item ([extra] is not used by any caller). */
        fun newIntent(context: Context, content: Content, extra: String?, isWatermarkImg: Int?): Intent =
            Intent(context, ExoPlayerActivity::class.java).putExtra("PARAM_CONTENT", content)
                .putExtra("PARAM_IS_WATERMARK_IMG", isWatermarkImg)
    }
}
