package co.valmera.app.ui.tutor.batchdetails.resources.addresource

import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** Adds a video to a batch's resources (extras param_batch_details, PARAM_FREE_RESOURCE, PARENT_FOLDER_ID, PARAM_FILTER_VISIBLE); for now only its title. */
class AddResourceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(R.string.new_video)
    }
}
