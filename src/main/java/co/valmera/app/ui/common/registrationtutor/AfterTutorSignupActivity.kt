package co.valmera.app.ui.common.registrationtutor

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** Shown to a tutor after the onboarding intro: what happens next with the tutor account. */
class AfterTutorSignupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.start_after_tutor_signup_title)
        val padding = (24 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            setText(R.string.start_after_tutor_signup_message)
            setPadding(padding, padding, padding, padding)
        })
    }
}
