/*
 * Keeps, for batches and for courses, an all-selected count plus selected and unselected recipient
 * lists, all taken from the launching intent. Tapping a row sends that type's state to the details
 * screen. onActivityResult takes back the edited state for the type named in the reply and redraws
 * the counts. Done returns every field under the same extra keys it was read from. It adds an
 * app-downloads recipient only when the box is ticked, then finishes with RESULT_OK.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity

/**
 * Who a new notification goes to: batches and courses (each chosen on [RecipientDetailsActivity], which answers 143) and
 * everyone who downloaded the app. Takes and returns (RESULT_OK) the same extras.
 */
class NotificationRecipientsActivity : BaseActivity() {

    /**
     * 0 when the extra is absent. It changes only when a details result for that type arrives.
     */
    private var allBatches = 0
    private var allCourses = 0
    /**
     * These lists are replaced as whole objects, not edited in place, by onActivityResult.
     */
    private var selectedBatches = ArrayList<RecipientModel>()
    private var selectedCourses = ArrayList<RecipientModel>()
    private var unselectedBatches = ArrayList<RecipientModel>()
    private var unselectedCourses = ArrayList<RecipientModel>()

    private lateinit var batchesRow: TextView
    private lateinit var coursesRow: TextView
    private lateinit var appDownloads: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_recipients)
        title = getString(R.string.select_recipients)
        batchesRow = findViewById(R.id.recipients_batches)
        coursesRow = findViewById(R.id.recipients_courses)
        appDownloads = findViewById(R.id.recipients_app_downloads)
        allBatches = intent.getIntExtra(ALL_BATCHES, 0)
        allCourses = intent.getIntExtra(ALL_COURSES, 0)
        // When an extra is absent, the empty default list is kept, so every list is non-null when
        // it is sent on.
        intent.getParcelableArrayListExtra<RecipientModel>(SELECTED_BATCHES)?.let { selectedBatches = it }
        intent.getParcelableArrayListExtra<RecipientModel>(SELECTED_COURSES)?.let { selectedCourses = it }
        intent.getParcelableArrayListExtra<RecipientModel>(UNSELECTED_BATCHES)?.let { unselectedBatches = it }
        intent.getParcelableArrayListExtra<RecipientModel>(UNSELECTED_COURSES)?.let { unselectedCourses = it }
        // The box reflects only whether the extra is present, not the content of the model.
        appDownloads.isChecked = intent.getParcelableExtra<RecipientModel>(APP_DOWNLOADS) != null
        // The click lambdas read the properties at click time, so a tap after a result sends the
        // updated lists and count.
        batchesRow.setOnClickListener { openDetails("batch", selectedBatches, unselectedBatches, allBatches) }
        coursesRow.setOnClickListener { openDetails("course", selectedCourses, unselectedCourses, allCourses) }
        findViewById<TextView>(R.id.recipients_done).setOnClickListener { done() }
        showCounts()
    }

    private fun openDetails(type: String, selected: ArrayList<RecipientModel>, unselected: ArrayList<RecipientModel>, all: Int) {
        // The details screen uses its own PARAM_ keys, which differ from this screen's keys, and
        // the reply echoes PARAM_RECIPIENT_TYPE.
        startActivityForResult(Intent(this, RecipientDetailsActivity::class.java)
            .putExtra("PARAM_RECIPIENT_TYPE", type)
            .putParcelableArrayListExtra("PARAM_SELECTED_ARRAY", selected)
            .putParcelableArrayListExtra("PARAM_UNSELECTED_ARRAY", unselected)
            .putExtra("PARAM_ALL_SELECTED", all), REQUEST_DETAILS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Replies with any other code, such as a cancelled back press, leave the current selection
        // unchanged.
        if (requestCode != REQUEST_DETAILS || resultCode != RESULT_DETAILS || data == null) return
        // Missing lists in the reply become empty lists, which clears that type's selection.
        val selected = data.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_ARRAY") ?: ArrayList()
        val unselected = data.getParcelableArrayListExtra<RecipientModel>("PARAM_UNSELECTED_ARRAY") ?: ArrayList()
        val all = data.getIntExtra("PARAM_ALL_SELECTED", 0)
        // An unknown or missing type drops the reply, but the counts are still redrawn.
        when (data.getStringExtra("PARAM_RECIPIENT_TYPE")) {
            "batch" -> {
                selectedBatches = selected
                unselectedBatches = unselected
                allBatches = all
            }
            "course" -> {
                selectedCourses = selected
                unselectedCourses = unselected
                allCourses = all
            }
        }
        showCounts()
    }

    private fun showCounts() {
        // Shows only the selected sizes. For example, 3 chosen batches fill
        // recipients_selected_count with 3 after the batches label and a colon.
        batchesRow.text = getString(R.string.recipients_batches) + ": " +
            getString(R.string.recipients_selected_count, selectedBatches.size)
        coursesRow.text = getString(R.string.recipients_courses) + ": " +
            getString(R.string.recipients_selected_count, selectedCourses.size)
    }

    private fun done() {
        val result = Intent()
            .putExtra(ALL_BATCHES, allBatches)
            .putExtra(ALL_COURSES, allCourses)
            .putParcelableArrayListExtra(SELECTED_BATCHES, selectedBatches)
            .putParcelableArrayListExtra(SELECTED_COURSES, selectedCourses)
            .putParcelableArrayListExtra(UNSELECTED_BATCHES, unselectedBatches)
            .putParcelableArrayListExtra(UNSELECTED_COURSES, unselectedCourses)
        // When the box is unticked, the extra is left out, so the caller reads null for app
        // downloads.
        if (appDownloads.isChecked) {
            result.putExtra(APP_DOWNLOADS, RecipientModel().apply {
                value = 1
                name = getString(R.string.recipients_app_downloads)
                isSelected = true
            })
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        private const val REQUEST_DETAILS = 1
        /** What RecipientDetailsActivity answers with. */
        private const val RESULT_DETAILS = 143
        /**
         * Each key is used both to read the launching intent and to write the result.
         */
        private const val ALL_COURSES = "PARAM_ALL_COURSES_SELECTED"
        private const val ALL_BATCHES = "PARAM_ALL_BATCHES_SELECTED"
        private const val SELECTED_BATCHES = "PARAM_SELECTED_BATCHES_ARRAY"
        private const val SELECTED_COURSES = "PARAM_SELECTED_COURSES_ARRAY"
        private const val UNSELECTED_BATCHES = "PARAM_UNSELECTED_BATCHES_ARRAY"
        private const val UNSELECTED_COURSES = "PARAM_UNSELECTED_COURSES_ARRAY"
        private const val APP_DOWNLOADS = "PARAM_APP_DOWNLOADS_OBJECT"
    }
}
