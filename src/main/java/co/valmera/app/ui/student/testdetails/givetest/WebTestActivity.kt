package co.valmera.app.ui.student.testdetails.givetest

import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** An online test on a web page (extras PARAM_TEST, PARAM_URL); for now only its title. */
class WebTestActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(R.string.web_test_title)
    }
}
