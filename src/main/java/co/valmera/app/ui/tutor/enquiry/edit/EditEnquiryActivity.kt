package co.valmera.app.ui.tutor.enquiry.edit

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.ui.base.BaseActivity

/** Editing an enquiry (only started in the first commit): shows the enquiry's name; back returns no result. */
class EditEnquiryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getParcelableExtra<Enquiry>("param_enquiry")?.name })
    }
}
