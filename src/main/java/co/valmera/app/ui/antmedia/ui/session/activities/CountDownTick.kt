package co.valmera.app.ui.antmedia.ui.session.activities

import android.app.Activity
import android.os.CountDownTimer

/** The live class's poll countdown: counts [millis] down in one-second ticks. */
class CountDownTick(millis: Long, private val activity: Activity) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {}
}
