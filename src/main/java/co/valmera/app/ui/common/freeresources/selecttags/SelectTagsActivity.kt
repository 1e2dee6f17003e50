package co.valmera.app.ui.common.freeresources.selecttags

import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** Picks tags (in param_selectable_list, PARAM_SHOW_ADD_OPTION; out PARAM_ITEMS); for now only its title. */
class SelectTagsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(R.string.resources_select_tags)
    }
}
