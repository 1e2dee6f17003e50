/*
 * Shows one conversation's messages and sends typed text, a picked file or a held-button voice
 * note into it, while ChatWindowPresenter does all the network work. onCreate resolves the
 * participant from the intent, wires the list and pull-to-refresh, then asks the presenter for
 * messages. The presenter answers through showMessages, showTitle and the participant's userId,
 * and calls onMessageSent after a text send. A voice note runs startRecording on press and
 * stopRecording on release; both share audioRecorder and recording, which are non-null only
 * between a successful start and the stop or cancel. Many getters of the view contract pass their
 * argument straight back.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import base.AnnouncementPresenterBase
import base.OnlinePayView
import base.UserDetailsPresenter
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.ParentMessageDetails
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.utils.FileUtils
import com.github.siyamed.shapeimageview.CircularImageView
import helpers.AudioFileUtils
import helpers.DeeplinkNavigator
import helpers.PermissionUseCase
import listeners.ParticipantActionListener
import picker.PickerActivity
import picker.PickerBuilder
import java.io.File
import javax.inject.Inject

/**
 * A chat conversation (the homework screen opens it with the batch owner as `Participant_Parcel`, the student groups with
 * a group, a CHAT_DETAILS link with the conversation id as paramFour). Its views and clicks are bound by the committed
 * [ChatWindowActivity_ViewBinding]; it lists the conversation's messages under the chat's name and sends the typed ones,
 * a picked file (attach) and a recorded voice note.
 */
class ChatWindowActivity : BaseActivity(), ChatWindowMvpView,
    AnnouncementPresenterBase<OnlinePayView> by UserDetailsPresenter(ValmeraApplication.instance.getDataManager()) {

    /**
     * Filled by activityComponent.inject in onCreate, so nothing may touch it before that call.
     */
    @Inject
    lateinit var presenter: ChatWindowPresenter<ChatWindowMvpView>

    /**
     * Carries the conversationId every load and send needs. The userId that opens the profile may
     * be filled in later by the presenter from the fetched data.
     */
    private var participant: DbParticipant? = null
    /**
     * Only stored and handed back through the view contract; nothing in this class reads it.
     */
    private var chatConversation: Conversation? = null
    private var unreadCount = 0
    /**
     * Lazy, so the current user is read on first use in onCreate. Its id is what the adapter
     * compares each sender against to choose the row's side.
     */
    private val adapter by lazy { MessagesAdapter(getCurrentUser().id) }
    /**
     * Non-null only while a recording is running, which lets the release-touch branch and
     * onDestroy tell whether there is a microphone to free.
     */
    private var audioRecorder: MediaRecorder? = null
    /**
     * The file the running recording writes to. It is set and cleared together with audioRecorder.
     */
    private var recording: File? = null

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

    /**
     * The order of these steps matters. The layout must exist before the binding looks views up in
     * the decor view, and injection must come before presenter.onAttach. The participant must be
     * resolved before loadMessages, which returns early without a conversationId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_window)
        setUnbinder(ChatWindowActivity_ViewBinding(this, window.decorView))
        activityComponent.inject(this)
        presenter.onAttach(this)
        // A deeplink yields a participant holding only the conversation id taken from paramFour.
        // If neither extra is present, participant stays null and no messages are requested.
        participant = intent.getParcelableExtra("Participant_Parcel")
            ?: intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK_MODEL)?.let { DbParticipant().apply { conversationId = it.paramFour } }
        // A placeholder title; showTitle replaces it with the chat's name once the fetch succeeds.
        textViewChatsTitle?.setText(R.string.chat_window_title)
        recyclerViewMessagesChat?.layoutManager = LinearLayoutManager(this)
        recyclerViewMessagesChat?.adapter = adapter
        // A pull asks for one page more than is already loaded rather than the newest page only.
        swipeRefreshLayoutChatWindow?.setOnRefreshListener { loadMessages(true) }
        loadMessages(false)
    }

    /** The newest messages, or on a pull those shown and one older page. */
    private fun loadMessages(more: Boolean) {
        // Without a conversation id nothing is fetched and the spinner is never shown.
        val conversationId = participant?.conversationId ?: return
        // Only the first load shows the spinner; a pull relies on the refresh indicator instead.
        if (!more) progressBar?.visibility = View.VISIBLE
        presenter.fetchMessages(conversationId, more)
    }

    /**
     * The presenter calls this when a fetch ends, loaded or not, and after each successful send,
     * always with a copy of its whole list.
     */
    override fun showMessages(addAllData: ArrayList<DbMessage>) {
        progressBar?.visibility = View.GONE
        adapter.setMessages(addAllData)
        rlNoMessages?.visibility = if (addAllData.isEmpty()) View.VISIBLE else View.GONE
        // isRefreshing is read before it is cleared. A pull therefore keeps the list where it is,
        // while a first load or a send jumps to the newest message.
        if (swipeRefreshLayoutChatWindow?.isRefreshing != true) scrollListToBottom()
        swipeRefreshLayoutChatWindow?.isRefreshing = false
    }

    /**
     * Frees the microphone if the activity goes away mid-recording, and detaches the presenter so
     * late results find no view.
     */
    override fun onDestroy() {
        audioRecorder?.release()
        presenter.onDetach()
        super.onDestroy()
    }

    fun onBackClicked() = finish()

    fun onChatInfoClicked() {
        // The userId is known only once the presenter has set it from a fetch, or when the
        // intent's participant already carried it; until then the tap does nothing.
        participant?.userId?.let { startActivity(Intent(this, UserProfileActivity::class.java).putExtra("EXTRA_USER_ID", it.toString())) }
    }

    fun onSendMessageClicked() {
        // Surrounding whitespace is trimmed, so a message of spaces only is never sent.
        val message = editTextChatWindow?.text?.toString()?.trim().orEmpty()
        val conversationId = participant?.conversationId
        if (message.isNotEmpty() && conversationId != null) presenter.sendMessage(conversationId, message)
    }

    override fun onMessageSent() {
        // The presenter calls this only after a send whose result has no type, so the box is
        // cleared for text sends. After a failed send the typed text stays.
        editTextChatWindow?.setText("")
    }

    fun onDismissClick() {
        replyLayout?.visibility = android.view.View.GONE
    }

    fun scrollListToBottom() {
        // The takeIf guard keeps an empty list from scrolling to -1; with 20 messages the list
        // scrolls to position 19.
        recyclerViewMessagesChat?.adapter?.itemCount?.takeIf { it > 0 }?.let { recyclerViewMessagesChat?.scrollToPosition(it - 1) }
    }

    /** Records a voice note while the dialog's button is held (as the homework's voice memo) and sends it as an audio message. */
    fun recordAndSendAudio() {
        // Without the microphone permission the dialog waits for onPermissionResult, which opens
        // it once access is granted.
        if (hasPermission(Manifest.permission.RECORD_AUDIO)) showRecordingDialog()
        else askPermission(PermissionUseCase.MicrophonePermissionUseCase(REQ_AUDIO, arrayOf(Manifest.permission.RECORD_AUDIO)))
    }

    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        // Only a granted microphone request opens the dialog; every result is still passed on to
        // the base class.
        if (permissionUseCase is PermissionUseCase.MicrophonePermissionUseCase && permissionUseCase.isGranted()) showRecordingDialog()
        super.onPermissionResult(permissionUseCase)
    }

    private fun showRecordingDialog() {
        val dialog = Dialog(this).apply { setContentView(R.layout.layout_dialog_audio_record) }
        // Each handled action returns true. Consuming ACTION_DOWN is what lets the button receive
        // the matching UP or CANCEL.
        dialog.findViewById<Button>(R.id.btnStartStopRecording).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { startRecording(); true }
                // If startRecording failed, audioRecorder is null and the dialog stays open for
                // another press.
                MotionEvent.ACTION_UP -> { if (audioRecorder != null) { dialog.dismiss(); stopRecording() }; true }
                // A cancelled touch sends nothing and frees the microphone.
                MotionEvent.ACTION_CANCEL -> { audioRecorder?.release(); audioRecorder = null; recording = null; true }
                else -> false
            }
        }
        dialog.show()
    }

    private fun startRecording() {
        // With no file to write to, nothing starts and no toast is shown.
        val file = AudioFileUtils.createAudioFile(this) ?: return
        val recorder = MediaRecorder()
        try {
            // MediaRecorder needs this order: source, then output format, then the output file and
            // encoder settings, then prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setOutputFile(file.path)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioChannels(1)
            // 300000 ms caps a note at five minutes. The recording is mono AAC at 16 kbit/s
            // sampled at 48 kHz.
            recorder.setMaxDuration(300000)
            recorder.setAudioEncodingBitRate(16000)
            recorder.setAudioSamplingRate(48000)
            recorder.prepare()
            recorder.start()
            // The fields are set only after start succeeds, so a failed start leaves both null and
            // the release touch does nothing.
            audioRecorder = recorder
            recording = file
            showToast(R.string.recording_started)
        } catch (e: Exception) {
            // A failed setup frees this recorder at once because it was never stored in
            // audioRecorder.
            recorder.release()
            showToast(R.string.recording_failed)
        }
    }

    /** Stops the recording and sends it; stop() throws when no audio was captured (a very short press), and nothing is sent. */
    private fun stopRecording() {
        // Taken before the finally block clears the field, so the send below still has the file.
        val file = recording
        try {
            audioRecorder?.stop()
            val conversationId = participant?.conversationId
            if (file != null && conversationId != null) presenter.sendFileMessage(conversationId, file, "audio")
        } catch (e: RuntimeException) {
            showToast(R.string.recording_too_short)
        } finally {
            // Runs on success and failure alike, so the next press always builds a fresh recorder.
            audioRecorder?.release()
            audioRecorder = null
            recording = null
        }
    }

    /** Picks a file with the project's file picker; [onActivityResult] sends it as a media message. */
    fun onAttachClicked() = PickerBuilder.instance.setMaxCount(1).pickFile(this)

    /**
     * Picker results arrive here under REQ_FILE. Only the first picked URI is used, sent as a
     * "media" file at the path FileUtils.getPath gives for it.
     */
    @Deprecated("Deprecated in Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.getParcelableArrayListExtra<Uri>(PickerActivity.DOCS)?.firstOrNull()
        val conversationId = participant?.conversationId
        if (requestCode == REQ_FILE && resultCode == RESULT_OK && picked != null && conversationId != null) {
            presenter.sendFileMessage(conversationId, File(FileUtils.getPath(this, picked.toString())), "media")
        }
    }

    override fun showTitle(title: String?) {
        textViewChatsTitle?.text = title
    }

    /**
     * Null parts are dropped before joining: ("Ana", null) gives "Ana", and two nulls give an
     * empty title.
     */
    override fun showUserName(firstName: String?, lastName: String?) = showTitle(listOfNotNull(firstName, lastName).joinToString(" "))

    override fun getParticipant(): DbParticipant? = participant

    override fun setParticipant(participant: DbParticipant?) {
        this.participant = participant
    }

    override fun getConversation(): Conversation? = chatConversation

    override fun setConversation(conversationData: Conversation?) {
        chatConversation = conversationData
    }

    override fun getCurrentUserId(): String = getCurrentUser().id.toString()

    /**
     * True from the start of a fetch until its doFinally runs, whether the call succeeds or fails.
     */
    override fun isLoading(): Boolean = presenter.loading

    /**
     * Gives -1 when the list has no LinearLayoutManager, and NO_POSITION (also -1) when no row is
     * visible.
     */
    override fun getPosition(): Int = (recyclerViewMessagesChat?.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: -1

    override fun isConnected(): Boolean = isNetworkConnected()

    override fun setUnreadCount(unreadCountValue: Int) {
        unreadCount = unreadCountValue
    }

    override fun getUnreadCount(): Int = unreadCount

    override fun showLink(url: String?) {
        // Hands the URL to whatever app handles ACTION_VIEW; a null URL does nothing.
        url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }

    /**
     * The privacy flag and content type are ignored; the file URL is simply opened like a link.
     */
    override fun showMediaPreview(isPrivate: Boolean, fileUrl: String?, contentType: String?) = showLink(fileUrl)

    override fun showShareOptions(isPrivate: Boolean, fileUrl: String?, contentType: String?, title: String?) = showLink(fileUrl)

    override fun showPinnedMessage(messageType: Int, mediaType: String?, messageText: String?) {
        // Only the text is shown; the message and media types are ignored, and nothing here hides
        // the container again.
        containerPinnedChats?.visibility = View.VISIBLE
        pinnedMessageText?.text = messageText
    }

    override fun showDisappearingInfo(expiresAt: String?, openDisappearingModeInfoEnable: Int) {
        tvDisappearingGroupExpiresAtText?.visibility = View.VISIBLE
        tvDisappearingGroupExpiresAtText?.text = expiresAt
    }

    /**
     * These six getters return their argument unchanged, so the presenter sees the raw values.
     */
    override fun getDownloadUrl(identifier: String?): String? = identifier

    override fun getFileName(title: String?): String? = title

    override fun getMessageType(type: String?): String? = type

    override fun getAvatarUrl(avatar: String?): String? = avatar

    override fun getTimeLabel(sentAtTime: String?): String? = sentAtTime

    override fun getMessageSenderName(prefix: String?): String? = prefix

    // The contract's members for what this window does not offer yet (participant menus, statuses, replies, reports,
    // pinning, member messages; files go to the presenter, not through sendFileMessage): nothing calls them.
    override fun showParticipantMenu(mobileNumber: String?, listener: ParticipantActionListener?) {}

    override fun updateMessageStatus(currentMessageId: String?, messageStatus: Int, conversationId: Int) {}

    override fun copyMessage(copiedMessageText: MessageV2?) {}

    override fun isBlocked(): Boolean = false

    override fun reportMessage(reportMsg: ReportAbusiveChat?) {}

    override fun getReplyText(replyToMessageId: String?): String = ""

    override fun sendReplyMessage(type: String?, mediaName: String?, replyMsgObj: MessageV2?, size: Int, messageType: Int) {}

    override fun isMessageDeletable(deleteMessageItem: MessageV2?): Boolean = false

    override fun addMembers(localInstituteId: String?, moderatorIds: List<String>?) {}

    override fun isMessagePinned(message: MessageV2?): Boolean = false

    override fun sendFileMessage(file: File?, fileType: Int, attachmentName: String?, isTextMessage: Boolean, data: ParentMessageDetails?) {}

    override fun getMessageText(obj: MessageV2?): String = ""

    companion object {
        private const val REQ_FILE = 234 // PickerBuilder.pickFile's request
        /**
         * The request code for the microphone permission use case built in recordAndSendAudio.
         */
        private const val REQ_AUDIO = 1016
    }
}
