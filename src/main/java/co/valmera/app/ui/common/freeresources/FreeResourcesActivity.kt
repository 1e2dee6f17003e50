package co.valmera.app.ui.common.freeresources

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The free study material screen (extras PARAM_TAB_NAME, PARAM_VIDEO_ID); for now only its title. */
class FreeResourcesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(R.string.home_free_resources)
    }

    companion object {
        fun start(context: Context, tabName: String?, videoId: String?) {
            context.startActivity(
                Intent(context, FreeResourcesActivity::class.java)
                    .putExtra("PARAM_TAB_NAME", tabName)
                    .putExtra("PARAM_VIDEO_ID", videoId)
            )
        }
    }
}
