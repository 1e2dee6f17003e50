package co.valmera.app.ui.antmedia.ui.session.activities

import android.app.Activity
import android.os.CountDownTimer

/**
 * The live class's poll countdown: counts [millis] down in one-second ticks, which the polls panel shows; when the
 * time is over the poll closes (its options off, its data kept for the results).
 */
class CountDownTick(millis: Long, private val activity: Activity) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        (activity as? LiveSessionActivity)?.pollsFragment?.setTimeLeft(millisUntilFinished)
    }

    override fun onFinish() {
        val live = activity as? LiveSessionActivity ?: return
        live.isPollEnded = true
        live.clearPollState()
        live.pollsFragment.setOptionsEnabled(false)
    }
}
