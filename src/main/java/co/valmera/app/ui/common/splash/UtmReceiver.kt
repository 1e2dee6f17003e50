/*
 * Takes a broadcast carrying a referrer extra and hands that string to UtmUpdateService under
 * ACTION_SAVE_UTM. It then passes the same intent on to CampaignTrackingReceiver. Any exception
 * raised in these steps is logged rather than thrown.
 */
package co.valmera.app.ui.common.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import com.google.android.gms.analytics.CampaignTrackingReceiver
import helpers.ActivityUtils

class UtmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // handle the Play Referrer
            val intentExtras = intent.extras
            if (intentExtras != null) {
                // A missing referrer becomes an empty string, so the service is still started and
                // always gets a non-null extra.
                val referrerString = intentExtras.getString("referrer")?:""
                val serviceIntent =
                    Intent(context, UtmUpdateService::class.java)
                serviceIntent.apply {
                    action = UtmUpdateService.ACTION_SAVE_UTM
                    putExtra(UtmUpdateService.PARAM_UTM_DATA, referrerString)
                }
                // From Android O the service has to be started in the foreground, and
                // UtmUpdateService calls startForeground in its onCreate to meet that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            }
            // forward the broadcast to CampaignTrackingReceiver as well
            CampaignTrackingReceiver().onReceive(context, intent)
        } catch (ex: java.lang.Exception) {
            ActivityUtils.logException(ex)
        }
    }
}
