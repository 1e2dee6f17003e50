package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import logging.AppLogger

/** Result listener of the session store's key subscription: a failure is logged. */
class SessionStoreErrorListener : HMSActionResultListener {
    override fun onSuccess() {}

    override fun onError(error: HMSException) {
        AppLogger.e("@@LiveSessionActivity", "session store: ${error.message}")
    }
}
