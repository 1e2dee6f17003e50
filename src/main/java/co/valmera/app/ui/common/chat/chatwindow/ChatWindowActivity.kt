package co.valmera.app.ui.common.chat.chatwindow

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.base.BaseActivity
import com.github.siyamed.shapeimageview.CircularImageView
import javax.inject.Inject

/**
 * A chat conversation (the homework screen opens it with the batch owner as `Participant_Parcel`). Its views and
 * clicks are bound by the committed [ChatWindowActivity_ViewBinding]; a typed message is sent to the conversation.
 */
class ChatWindowActivity : BaseActivity(), ChatWindowMvpView {

    @Inject
    lateinit var presenter: ChatWindowPresenter<ChatWindowMvpView>

    private var participant: DbParticipant? = null

    // Bound by ChatWindowActivity_ViewBinding
    @JvmField var layoutBackImage: LinearLayout? = null
    @JvmField var imageViewProfile: CircularImageView? = null
    @JvmField var textViewChatsTitle: TextView? = null
    @JvmField var textViewChatsSubTitle: TextView? = null
    @JvmField var ivOnlineStatus: ImageView? = null
    @JvmField var imageViewInfo: ImageView? = null
    @JvmField var swipeRefreshLayoutChatWindow: SwipeRefreshLayout? = null
    @JvmField var recyclerViewMessagesChat: RecyclerView? = null
    @JvmField var progressBar: ProgressBar? = null
    @JvmField var textViewInternetBanner: TextView? = null
    @JvmField var editTextChatWindow: EditText? = null
    @JvmField var llMessageSend: LinearLayout? = null
    @JvmField var layoutSendChatMessage: LinearLayout? = null
    @JvmField var ivSendMessage: ImageView? = null
    @JvmField var layoutRepliesToggler: LinearLayout? = null
    @JvmField var ll_message_editor: LinearLayout? = null
    @JvmField var rlNoMessages: RelativeLayout? = null
    @JvmField var tvDisappearingGroupExpiresAtText: TextView? = null
    @JvmField var llContent: LinearLayout? = null
    @JvmField var llHeaderContainer: LinearLayout? = null
    @JvmField var layoutNameAndStatus: RelativeLayout? = null
    @JvmField var replyLayout: ConstraintLayout? = null
    @JvmField var parentUserText: TextView? = null
    @JvmField var parentTextReplyingTo: TextView? = null
    @JvmField var dismissReplyLayoutImage: ImageView? = null
    @JvmField var replyMetaImgaePreview: ImageView? = null
    @JvmField var containerPinnedChats: ConstraintLayout? = null
    @JvmField var tvPinnedMessageHeading: TextView? = null
    @JvmField var tvReadMore: TextView? = null
    @JvmField var pinnedMessageText: TextView? = null
    @JvmField var icPinnedMessage: ImageView? = null
    @JvmField var icClosePinnedMessage: ImageView? = null
    @JvmField var pinnedMediaImageView: ImageView? = null
    @JvmField var pinnedMediaDownload: ImageView? = null
    @JvmField var pinnedMediaType: TextView? = null
    @JvmField var pinnedMediaFileName: TextView? = null
    @JvmField var scrollTopToBottom: ImageView? = null
    @JvmField var clPinnedMessageMediaView: ConstraintLayout? = null
    @JvmField var llPinMessageForText: LinearLayout? = null
    @JvmField var scrollViewForText: NestedScrollView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_window)
        setUnbinder(ChatWindowActivity_ViewBinding(this, window.decorView))
        activityComponent.inject(this)
        presenter.onAttach(this)
        participant = intent.getParcelableExtra("Participant_Parcel")
        textViewChatsTitle?.setText(R.string.chat_window_title)
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    fun onBackClicked() = finish()

    fun onChatInfoClicked() {}

    fun onSendMessageClicked() {
        val message = editTextChatWindow?.text?.toString()?.trim().orEmpty()
        val conversationId = participant?.conversationId
        if (message.isNotEmpty() && conversationId != null) presenter.sendMessage(conversationId, message)
    }

    override fun onMessageSent() {
        editTextChatWindow?.setText("")
    }

    fun onDismissClick() {
        replyLayout?.visibility = android.view.View.GONE
    }

    fun scrollListToBottom() {
        recyclerViewMessagesChat?.adapter?.itemCount?.takeIf { it > 0 }?.let { recyclerViewMessagesChat?.scrollToPosition(it - 1) }
    }

    fun recordAndSendAudio() {}

    fun onAttachClicked() {}
}
