package co.valmera.app.ui.student.cms.web

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity

/** A content-system test page (extra PARAM_CMS_URL), in the in-app web view; back returns to the caller. */
class CMSWebviewActivity : CommonWebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.web_test_title)
    }

    override fun pageUrl(): String? = intent.getStringExtra("PARAM_CMS_URL")
}
