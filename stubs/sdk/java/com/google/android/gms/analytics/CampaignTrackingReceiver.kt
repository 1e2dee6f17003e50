// Stand-in for play-services-analytics' CampaignTrackingReceiver (not served): logs the referrer only.
package com.google.android.gms.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class CampaignTrackingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("CampaignTracking", "referrer: ${intent.getStringExtra("referrer")}")
    }
}
