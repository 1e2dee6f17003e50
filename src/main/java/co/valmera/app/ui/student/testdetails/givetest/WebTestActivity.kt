package co.valmera.app.ui.student.testdetails.givetest

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity

/** An online test on a web page (extras PARAM_TEST, PARAM_URL), in the in-app web view; back returns to the caller. */
class WebTestActivity : CommonWebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getParcelableExtra<TestBaseModel>("PARAM_TEST")?.testName?.takeIf { it.isNotEmpty() }
            ?: getString(R.string.web_test_title)
    }
}
