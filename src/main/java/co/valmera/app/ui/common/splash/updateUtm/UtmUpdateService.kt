/*
 * Runs UTM work on the IntentService worker thread. onCreate first posts a minimal foreground
 * notification. For each queued intent, onHandleIntent injects dependencies, attaches the service
 * to UtmPresenter and acts on the intent's action; onDestroy detaches the presenter.
 * ACTION_SAVE_UTM stores the referrer from PARAM_UTM_DATA and then posts it, while ACTION_POST_UTM
 * only posts. Redelivery is on, so an intent whose handling is cut off by process death is
 * delivered again.
 */
package co.valmera.app.ui.common.splash.updateUtm

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import co.valmera.app.ValmeraApplication
import components.AppComponent
import modules.UtmModule
import javax.inject.Inject
import utm.UtmPresenter

class UtmUpdateService : IntentService("UtmUpdateService") {

    private val notificationId = 111
    private val channelId = "UPDATE_SERVICE_NOTIFICATION_ID"

    @Inject
    lateinit var presenter: UtmPresenter

    init {
        setIntentRedelivery(true)
    }

    companion object {
        const val ACTION_POST_UTM = "ACTION_POST_UTM"
        const val ACTION_SAVE_UTM = "ACTION_SAVE_UTM"
        const val PARAM_UTM_DATA = "PARAM_UTM_DATA"
    }

    override fun onCreate() {
        super.onCreate()
        // a foreground service needs a notification channel from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channelId, "New Install", NotificationManager.IMPORTANCE_MIN)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notification = NotificationCompat.Builder(this, channelId).build()
        // This must run soon after startForegroundService, which UtmReceiver uses from Android O
        // on; before O no channel is created and NotificationCompat does not use the channel id.
        startForeground(notificationId, notification)
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        if (presenter != null) {
            presenter.detachService()
        }
        super.onDestroy()
    }

    private fun injectDependencies() {
        AppComponent.builder().utmModule(UtmModule(this))
            .applicationComponent((application as ValmeraApplication).applicationComponent)
            .build().inject(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A new component is built and injected for every intent, not once in onCreate, so
        // presenter is assigned before attachService on each pass.
        injectDependencies()
        presenter.attachService(this)
        try {
            when (intent?.action) {
                ACTION_POST_UTM -> presenter.postUtm()
                ACTION_SAVE_UTM -> {
                    presenter.saveReferrer(intent.getStringExtra(PARAM_UTM_DATA).orEmpty())
                    presenter.postUtm()
                }
            }
        } catch (ex: Exception) {
            // Presenter failures are only logged at debug level under the PARAM_UTM_DATA tag, so
            // the intent still counts as handled.
            if (!TextUtils.isEmpty(ex.message)) Log.d(PARAM_UTM_DATA, ex.message ?: "")
        }
    }
}
