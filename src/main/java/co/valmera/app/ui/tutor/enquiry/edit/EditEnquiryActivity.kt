/*
 * Fills five text fields from the intent's enquiry; they are disabled, and Save is hidden, unless
 * the editable flag is set. Save copies the trimmed texts onto that same enquiry object and sends
 * it to the server on an I/O thread. The enquiry the server returns becomes the result and the
 * screen closes. A failed save shows a message and keeps the screen open.
 */
package co.valmera.app.ui.tutor.enquiry.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * Edits the details of `param_enquiry` (name, mobile, subject, source, notes; read-only unless `PARAM_IS_EDITABLE`);
 * Save stores them at the server and returns RESULT_OK with the edited enquiry under `param_enquiry`.
 */
class EditEnquiryActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_enquiry)
        val enquiry = intent.getParcelableExtra<Enquiry>("param_enquiry") ?: return finish()
        title = enquiry.name
        val editable = intent.getBooleanExtra("PARAM_IS_EDITABLE", false)
        val name = field(R.id.etName, enquiry.name, editable)
        val mobile = field(R.id.etMobile, enquiry.mobile, editable)
        val subject = field(R.id.etSubject, enquiry.subject, editable)
        val source = field(R.id.etSource, enquiry.source, editable)
        val notes = field(R.id.etNotes, enquiry.notes, editable)
        // GONE rather than INVISIBLE, so the button takes no space on read-only screens.
        val save = requireViewById<View>(R.id.btnSave)
        save.visibility = if (editable) View.VISIBLE else View.GONE
        save.setOnClickListener {
            // This writes straight into the intent's enquiry before the request is sent, so after
            // a failed save the object already holds the typed values.
            enquiry.name = name.text.toString().trim()
            enquiry.mobile = mobile.text.toString().trim()
            enquiry.subject = subject.text.toString().trim()
            enquiry.source = source.text.toString().trim()
            enquiry.notes = notes.text.toString().trim()
            val app = (application as ValmeraApplication).applicationComponent
            disposables.add(app.dataManager().editEnquiry(enquiry, app.dataManager().enquiryAdminId())
                .subscribeOn(app.schedulerProvider().io()).observeOn(app.schedulerProvider().ui())
                .subscribe({
                    // The extra carries the object the server returned, not the local edits.
                    setResult(Activity.RESULT_OK, Intent().putExtra("param_enquiry", it))
                    finish()
                }, { showMessage((it as? RetrofitException)?.getErrorMessage() ?: it.message) }))
        }
    }

    /**
     * Fills one field and enables it only when editable. requireViewById throws if the layout
     * lacks the id.
     */
    private fun field(id: Int, value: String?, editable: Boolean) =
        requireViewById<EditText>(id).apply { setText(value); isEnabled = editable }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
