package co.valmera.app.ui.student.cms.instructions

import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The instructions before a native test (extras PARAM_TEST_ID, PARAM_CMS_ACT); for now only its title. */
class InstructionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(R.string.web_instructions_title)
    }
}
