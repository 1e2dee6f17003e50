package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer

/** The poll countdown of the live class: counts [millis] down in seconds and ends the poll timer when done. */
class CountDownTick(millis: Long, private val activity: LiveSessionActivity) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        LiveSessionActivity.stopPollTimer(activity)
    }
}
