package co.valmera.app.ui.tutor.batchdetails.resources.playvideo

import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** Plays a resource video (extras PARAM_VIDEO_ID, PARAM_VIDEO_RESOURCE_ID, PARAM_SOURCE, PARAM_SOURCE_ID, …); for now only its title. */
class PlayVideoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(R.string.resources_player_title)
    }
}
