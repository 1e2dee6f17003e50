/*
 * Lists notifications fetched from the data manager each time the screen resumes. Each row is
 * labelled with its type and whether it is sent or scheduled, and a tap opens the detail screen.
 * The tap handler indexes notifications, which show replaces together with the adapter so
 * positions stay aligned. Fetches are collected in one CompositeDisposable that is cleared in
 * onDestroy.
 */
package co.valmera.app.ui.common.notifications.history

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import co.valmera.app.utils.CommonUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Date

/**
 * The notifications the tutor sent or scheduled (screen NOTIFICATION_HISTORY). A tap opens
 * [NotificationDetailActivity] (PARAM_TYPE "SENT" once its time has passed); the list loads again when the screen comes back.
 */
class NotificationHistoryActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private lateinit var list: ListView
    /**
     * Must hold the same items, in the same order, as the adapter's rows, because clicks index it
     * by position.
     */
    private var notifications = ArrayList<NotificationData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_history)
        setTitle(R.string.notif_history)
        list = findViewById(R.id.lvNotifications)!!
        // Shown by the ListView whenever the adapter is empty or not yet set.
        list.emptyView = findViewById<TextView>(R.id.tvNoNotifications)
        list.setOnItemClickListener { _, _, position, _ -> openDetail(notifications[position]) }
    }

    override fun onResume() {
        super.onResume()
        // Fetches on an io thread and delivers on the main thread. Errors other than
        // RetrofitException reach onError with a null message.
        disposables.add((application as ValmeraApplication).getDataManager().fetchNotifications()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it) }, { onError((it as? RetrofitException)?.getErrorMessage()) }))
    }

    private fun show(items: ArrayList<NotificationData>) {
        notifications = items
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map {
            "${it.type.orEmpty()} (${getString(if (isSent(it)) R.string.sent_notifications else R.string.scheduled_notifications)})"
        })
    }

    /**
     * Sent unless the parsed time is strictly after now, so a null parse result counts as sent.
     * For example, a time one hour ahead is scheduled, and a time one minute ago is sent.
     */
    private fun isSent(item: NotificationData): Boolean =
        CommonUtils.parseDate(item.scheduledAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")?.after(Date()) != true

    private fun openDetail(item: NotificationData) {
        startActivity(Intent(this, NotificationDetailActivity::class.java)
            .putExtra("PARAM_NOTIFICATION_DATA", item)
            .putExtra("PARAM_TYPE", if (isSent(item)) "SENT" else "SCHEDULED"))
    }

    override fun onDestroy() {
        // Disposes any fetch still running, so its callback cannot touch the views after
        // destruction.
        disposables.clear()
        super.onDestroy()
    }
}
