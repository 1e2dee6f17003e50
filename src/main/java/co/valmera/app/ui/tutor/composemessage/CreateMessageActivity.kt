/*
 * Composes one message and sends it in one of two ways, chosen once from the type extra. An
 * announcement goes as a Bundle inside an android.os.Message to SendAnnouncementService, and the
 * screen closes at once, leaving delivery to the service. An enquiry SMS is sent from here through
 * the data manager, and the screen closes only when that call succeeds.
 */
package co.valmera.app.ui.tutor.composemessage

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendAnnouncementService
import io.reactivex.disposables.CompositeDisposable

/**
 * Writes an announcement to a batch (`PARAM_BATCH_ID`), or edits one (`param_message_type`
 * "type_announcement_edit" with `PARAM_NOTICE`), and hands it to [SendAnnouncementService]; or, for
 * "TYPE_ENQUIRY_SMS", sends an SMS to the mobile of the enquiry `PARAM_ENQUIRY_ID` through the server.
 */
class CreateMessageActivity : BaseActivity() {

    /**
     * Holds the SMS request so that onDestroy can dispose of it and no answer reaches a finished
     * screen.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_message)
        val enquirySms = intent.getStringExtra("param_message_type") == "TYPE_ENQUIRY_SMS"
        title = intent.getStringExtra(if (enquirySms) "PARAM_ENQUIRY_MOBILE" else "PARAM_BATCH_NAME")
        // A notice counts only for the edit type; with any other type it is dropped, so the send
        // carries no edit fields.
        val notice = intent.getParcelableExtra<NoticeHistoryItem>("PARAM_NOTICE")
            ?.takeIf { intent.getStringExtra("param_message_type") == "type_announcement_edit" }
        val text = findViewById<EditText>(R.id.etMessage)!!
        notice?.let { text.setText(it.description) }
        findViewById<View>(R.id.btnSend)!!.setOnClickListener {
            // For an SMS the click ends here, because sendEnquirySms returns Unit.
            if (enquirySms) return@setOnClickListener sendEnquirySms(text.text.toString().trim())
            val data = Bundle().apply {
                putString("param_message", text.text.toString().trim())
                // Without a batch id extra, the service gets -1.
                putInt("PARAM_BATCH_ID", intent.getIntExtra("PARAM_BATCH_ID", -1))
                notice?.let {
                    putBoolean("PARAM_EDIT_ANNOUNCEMENT", true)
                    putInt("PARAM_ANNOUNCEMENT_ID", it.id)
                    putParcelableArrayList("PARAM_PREFILLED_ATTACHMENTS", it.attachments)
                }
            }
            // arg1 = 1 marks the message as an announcement for the service.
            SendAnnouncementService.start(this, Message.obtain().apply { arg1 = TYPE_ANNOUNCEMENT; setData(data) })
            finish()
        }
    }

    private fun sendEnquirySms(message: String) {
        val app = (application as ValmeraApplication).applicationComponent
        // A missing enquiry id is sent as 0 and a missing tutor id as -1. The call runs on the io
        // scheduler and answers on the ui one.
        disposables.add(app.dataManager().sendEnquirySms(intent.getIntExtra("PARAM_ENQUIRY_ID", 0), message,
            intent.getIntExtra("CARETAKER_TUTOR_ID", -1))
            .subscribeOn(app.schedulerProvider().io()).observeOn(app.schedulerProvider().ui())
            .subscribe({
                // On success the server's message is shown and RESULT_OK is returned. On failure
                // the screen stays open with its text, showing a RetrofitException's own error
                // message or, for any other error, its plain message.
                showToast(it.message)
                setResult(RESULT_OK)
                finish()
            }, { showMessage((it as? RetrofitException)?.getErrorMessage() ?: it.message) }))
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val TYPE_ANNOUNCEMENT = 1
    }
}
