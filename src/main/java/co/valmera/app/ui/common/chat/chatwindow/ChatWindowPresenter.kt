package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The chat window's presenter (built by [ChatWindowPresenter_Factory]): loads the conversation's messages and sends the typed ones. */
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

    fun sendMessage(conversationId: String, message: String) {
        compositeDisposable.add(dataManager.sendChatMessage(conversationId, message)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                val user = dataManager.getCurrentUser()
                messages.add(DbMessage().apply { senderId = user.id; senderName = user.name; this.message = message })
                mvpView?.showMessages(ArrayList(messages))
                mvpView?.onMessageSent()
            }, { if (it is RetrofitException) handleError(it, null, "sendMessage") else ActivityUtils.logException(it) }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
