package co.valmera.app.ui.tutor.composemessage

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendAnnouncementService

/**
 * Writes an announcement to a batch (`PARAM_BATCH_ID`), or edits one (`param_message_type`
 * "type_announcement_edit" with `PARAM_NOTICE`), and hands it to [SendAnnouncementService].
 */
class CreateMessageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_message)
        title = intent.getStringExtra("PARAM_BATCH_NAME")
        val notice = intent.getParcelableExtra<NoticeHistoryItem>("PARAM_NOTICE")
            ?.takeIf { intent.getStringExtra("param_message_type") == "type_announcement_edit" }
        val text = findViewById<EditText>(R.id.etMessage)!!
        notice?.let { text.setText(it.description) }
        findViewById<View>(R.id.btnSend)!!.setOnClickListener {
            val data = Bundle().apply {
                putString("param_message", text.text.toString().trim())
                putInt("PARAM_BATCH_ID", intent.getIntExtra("PARAM_BATCH_ID", -1))
                notice?.let {
                    putBoolean("PARAM_EDIT_ANNOUNCEMENT", true)
                    putInt("PARAM_ANNOUNCEMENT_ID", it.id)
                    putParcelableArrayList("PARAM_PREFILLED_ATTACHMENTS", it.attachments)
                }
            }
            SendAnnouncementService.start(this, Message.obtain().apply { arg1 = TYPE_ANNOUNCEMENT; setData(data) })
            finish()
        }
    }

    companion object {
        const val TYPE_ANNOUNCEMENT = 1
    }
}
