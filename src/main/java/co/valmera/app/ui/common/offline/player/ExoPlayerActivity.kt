package co.valmera.app.ui.common.offline.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import v4.Content

/** The offline video player (area 10; plain: its title). [watermarkShowStatus] turns its moving watermark on app-wide. */
class ExoPlayerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_player_title)
    }

    companion object {
        var watermarkShowStatus: Boolean = false

        /** Plays a downloaded item ([extra] is not used by any caller). */
        fun newIntent(context: Context, content: Content, extra: String?, isWatermarkImg: Int?): Intent =
            Intent(context, ExoPlayerActivity::class.java).putExtra("PARAM_CONTENT", content)
                .putExtra("PARAM_IS_WATERMARK_IMG", isWatermarkImg)
    }
}
