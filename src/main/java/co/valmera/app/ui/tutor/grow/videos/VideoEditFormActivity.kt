/*
 * Shows a video template's form: its title and, when the form names one, the recipient line.
 * Callers build the intent with createIntent, which stores the form, a recipients flag and a
 * category type. onCreate reads the form back and fills two text views from the layout.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.TemplateForm
import co.valmera.app.ui.base.BaseActivity

/** The form of a video template as the server made it: its title and, when picked, the batch or course it is for. */
class VideoEditFormActivity : BaseActivity() {

    companion object {
        private const val PARAM_TEMPLATE_FORM = "PARAM_TEMPLATE_FORM"
        private const val PARAM_FROM_RECIPIENTS = "PARAM_FROM_RECIPIENTS"
        private const val PARAM_CATEGORY_TYPE = "PARAM_CATEGORY_TYPE"

        /**
         * Bundles the form and the two other values; a null categoryType is stored as a null
         * extra.
         */
        fun createIntent(context: Context, form: TemplateForm, fromRecipients: Boolean, categoryType: String?): Intent =
            Intent(context, VideoEditFormActivity::class.java)
                .putExtra(PARAM_TEMPLATE_FORM, form)
                .putExtra(PARAM_FROM_RECIPIENTS, fromRecipients)
                .putExtra(PARAM_CATEGORY_TYPE, categoryType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_edit_form)
        title = getString(R.string.video_form_title)
        // A missing form leaves the title view empty and hides the recipient line.
        val form = intent.getParcelableExtra<TemplateForm>(PARAM_TEMPLATE_FORM)
        findViewById<TextView>(R.id.video_form_name).text = form?.title
        findViewById<TextView>(R.id.video_form_recipient).apply {
            val recipient = form?.recipientName
            // The recipient line is visible only when the form names a recipient; its text is set
            // from the string resource in either case.
            visibility = if (recipient == null) View.GONE else View.VISIBLE
            text = getString(R.string.video_form_for, recipient)
        }
    }
}
