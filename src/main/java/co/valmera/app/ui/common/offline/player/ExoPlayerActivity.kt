package co.valmera.app.ui.common.offline.player

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The offline video player (area 10; plain: its title). [watermarkShowStatus] turns its moving watermark on app-wide. */
class ExoPlayerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_player_title)
    }

    companion object {
        var watermarkShowStatus: Boolean = false
    }
}
