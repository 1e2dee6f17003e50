package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The chat window's presenter (built by [ChatWindowPresenter_Factory]): sends the typed messages. */
class ChatWindowPresenter<V : ChatWindowMvpView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun sendMessage(conversationId: String, message: String) {
        compositeDisposable.add(dataManager.sendChatMessage(conversationId, message)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ mvpView?.onMessageSent() }, { if (it is RetrofitException) handleError(it, null, "sendMessage") else ActivityUtils.logException(it) }))
    }
}
