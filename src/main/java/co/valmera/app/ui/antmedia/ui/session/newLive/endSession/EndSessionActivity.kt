package co.valmera.app.ui.antmedia.ui.session.newLive.endSession

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import co.valmera.app.ui.base.BaseActivity

/** The screen after a live class ends: its title and subtitle. */
class EndSessionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = listOfNotNull(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_SUB_TITLE))
                .filter { it.isNotEmpty() }.joinToString("\n")
        })
    }

    companion object {
        private const val EXTRA_TITLE = "PARAM_TITLE"
        private const val EXTRA_SUB_TITLE = "PARAM_SUB_TITLE"

        fun createIntent(
            activity: Activity, sessionId: Int, isTutor: Boolean, paymentEnabled: Boolean, isAudioOnly: Boolean,
            description: String, id: Int, whoCalledMe: String?, selectedOption: Int?, batchId: String?, authToken: String?,
            entityType: String?, whiteboardId: String?, isWhiteBoardShared: Boolean, title: String, subTitle: String,
            imageUrl: String, time: Boolean, svpSessionData: String?
        ): Intent = Intent(activity, EndSessionActivity::class.java)
            .putExtra("LIVE_SESSION_ID", sessionId)
            .putExtra("PARAM_IS_TUTOR", isTutor)
            .putExtra("PARAM_PAYMENT_ENABLED", paymentEnabled)
            .putExtra("PARAM_IS_AUDIO_ONLY", isAudioOnly)
            .putExtra("PARAM_DESCRIPTION", description)
            .putExtra("PARAM_ID", id)
            .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
            .putExtra("PARAM_SELECTED_OPTION", selectedOption)
            .putExtra("PARAM_BATCH_ID", batchId)
            .putExtra("PARAM_AUTH_TOKEN", authToken)
            .putExtra("PARAM_ENTITY_TYPE", entityType)
            .putExtra("PARAM_WHITEBOARD_ID", whiteboardId)
            .putExtra("PARAM_IS_WHITEBOARD_SHARED", isWhiteBoardShared)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_SUB_TITLE, subTitle)
            .putExtra("PARAM_IMAGE_URL", imageUrl)
            .putExtra("PARAM_TIME", time)
            .putExtra("PARAM_SVP_SESSION_DATA", svpSessionData)
    }
}
