package co.valmera.app.ui.tutor.batchdetails.students.bau

import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The contacts that could not be added (extra_param_error_list, extra_param_header, extra_param_footer, extra_param_batch_code); for now only its title. */
class StudentErrorListInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(R.string.students_not_added_title)
    }
}
