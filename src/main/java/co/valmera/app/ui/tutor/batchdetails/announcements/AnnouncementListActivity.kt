/*
 * Lists a batch's announcements by description, fetched by the batch id taken from the deep-link
 * model, and opens a preview of the tapped one or the compose screen. The last answer is kept in
 * batch and read by the item clicks, the title and the extras passed onward. Loading happens in
 * onResume and again on each send-complete broadcast from SendAnnouncementService. The receiver
 * stays registered from onCreate to onDestroy, so completions are heard even while the screen is
 * in the background.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.data.model.notices.history.NoticeHistoryModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendAnnouncementService
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import helpers.DeeplinkNavigator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The announcements of a batch (screen ANNOUNCEMENTS: paramOne the batch code, paramTwo its id).
 * A tap opens [AnnouncementPreviewActivity]; "New announcement" opens [CreateMessageActivity]. The
 * list loads again when the screen comes back and when a background send completes; a failed send
 * is told with a message.
 */
class AnnouncementListActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private lateinit var list: ListView
    private var batchCode: String? = null
    private var batchId = -1
    private var batch: NoticeHistoryModel.NoticeHistoryData? = null
    private val onSent = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A failure is reported first, and the list reloads whether or not the send failed.
            if (intent.getBooleanExtra(SendAnnouncementService.EXTRA_FAILED, false)) onError(R.string.announce_send_failed)
            load()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_list)
        val model = intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK_MODEL)
        batchCode = model?.paramOne
        // paramTwo has to parse as an Int ("12" gives 12); a missing or non-numeric value closes
        // the screen before batchId is set.
        batchId = model?.paramTwo?.toIntOrNull() ?: return finish()
        list = findViewById<ListView>(R.id.lvAnnouncements)!!
        // batch is non-null here because rows exist only after show has set it. Positions match
        // because the adapter is built from the same announcements list.
        list.setOnItemClickListener { _, _, position, _ -> openPreview(batch!!.announcements[position]) }
        findViewById<View>(R.id.btnNewAnnouncement)!!.setOnClickListener {
            // Before the first answer arrives, the batch name is passed as null.
            startActivity(Intent(this, CreateMessageActivity::class.java).putExtra("PARAM_BATCH_ID", batchId)
                .putExtra("PARAM_BATCH_CODE", batchCode).putExtra("PARAM_BATCH_NAME", batch?.name))
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(onSent, IntentFilter(SendAnnouncementService.ACTION_SEND_COMPLETE))
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display and on every return, so changes made in the screens opened from
        // here show up when the user comes back.
        load()
    }

    private fun load() {
        disposables.add((application as ValmeraApplication).getDataManager().fetchAnnouncements(batchId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it.data) }, { onError((it as? RetrofitException)?.getErrorMessage()) }))
    }

    private fun show(data: NoticeHistoryModel.NoticeHistoryData?) {
        // A null payload keeps the previous batch and list as they are.
        batch = data ?: return
        title = data.name
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, data.announcements.map { it.description })
    }

    private fun openPreview(item: NoticeHistoryItem) {
        startActivity(Intent(this, AnnouncementPreviewActivity::class.java)
            .putExtra("param_notice_item", item)
            .putExtra("PARAM_BATCH_CODE", batchCode)
            .putExtra("PARAM_BATCH_NAME", batch?.name)
            .putExtra("PARAM_BATCH_ID", batchId)
            .putExtra("PARAM_BATCH_OWNER_ID", batch!!.ownerId)
            .putExtra("PARAM_BATCH_OWNER_PRO_STATUS", batch!!.ownerPremiumStatus))
    }

    override fun onDestroy() {
        // Unregistering pairs with the registration in onCreate, so the receiver cannot call load
        // after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSent)
        disposables.clear()
        super.onDestroy()
    }
}
