package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import data.DataManager
import helpers.ActivityUtils
import helpers.S3Uploader
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.io.File
import java.io.IOException

/** The chat window's presenter (built by [ChatWindowPresenter_Factory]): loads the conversation's messages and sends the typed ones and files. */
class ChatWindowPresenter<V : ChatWindowMvpView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private val messages = ArrayList<DbMessage>()
    var loading = false
        private set

    /**
     * The newest messages (newest last) with the chat's name and other user; [more] asks for one older page beyond those
     * shown (a pull). The list is shown again when the call ends, loaded or not.
     */
    fun fetchMessages(conversationId: String, more: Boolean) {
        loading = true
        compositeDisposable.add(dataManager.fetchChatMessages(conversationId, 1, (if (more) messages.size else 0) + PAGE_SIZE)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .doFinally { loading = false; mvpView?.showMessages(ArrayList(messages)) }
            .subscribe({ json ->
                val data = json.getAsJsonObject("data")
                messages.clear()
                messages.addAll(Gson().fromJson(data.get("messages"), Array<DbMessage>::class.java))
                mvpView?.showTitle(data.get("name").asString)
                data.get("userId")?.let { id -> mvpView?.getParticipant()?.userId = id.asInt }
            }, { if (it is RetrofitException) handleError(it, null, "fetchMessages") else ActivityUtils.logException(it) }))
    }

    fun sendMessage(conversationId: String, message: String) =
        send(dataManager.sendChatMessage(conversationId, message).map { DbMessage().apply { this.message = message } })

    /** Uploads [file] through a signed URL, then sends it as a message of [type] (media or audio) under its file name. */
    fun sendFileMessage(conversationId: String, file: File, type: String) = send(Single.fromCallable {
        S3Uploader.uploadWithSignedUrl(file, dataManager, false) ?: throw IOException(ValmeraApplication.instance.getString(R.string.failed_to_upload))
    }.flatMap { uploaded ->
        dataManager.sendChatMessage(conversationId, file.name, type, uploaded)
            .map { DbMessage().apply { message = file.name; fileName = file.name; url = uploaded.url; this.type = type } }
    })

    private fun send(call: Single<DbMessage>) {
        compositeDisposable.add(call
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ sent ->
                val user = dataManager.getCurrentUser()
                messages.add(sent.apply { senderId = user.id; senderName = user.name })
                mvpView?.showMessages(ArrayList(messages))
                if (sent.type == null) mvpView?.onMessageSent()
            }, { if (it is RetrofitException) handleError(it, null, "sendMessage") else { ActivityUtils.logException(it); mvpView?.showError(it.message) } }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
