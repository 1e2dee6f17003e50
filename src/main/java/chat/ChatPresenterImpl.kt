/*
 * Group chat actions run as RxJava singles on io, observed on ui, and each result goes to the
 * attached view. Participant loading is paged. It tracks the next page, whether more pages exist,
 * and a loading flag that the screen reads and resets through setLoading. Any error clears that
 * flag. A RetrofitException is shown on the view if it is a BaseActivity, and other errors are
 * logged. onDetach only nulls the view, so later answers reach no screen.
 */
package chat

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [ChatPresenter] over the server's group chat calls; participants come in pages of [PAGE_SIZE]. */
class ChatPresenterImpl<V : ChatView>(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ChatPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    /**
     * Set by each fetch and cleared here only on error. After a success it stays true until
     * setLoading(false).
     */
    private var loading = false
    private var nextPage = 1
    private var hasMore = true

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    /**
     * A refresh restarts at page 1. The page is captured before the call, so the answer updates
     * paging for the page that was requested.
     */
    override fun fetchParticipants(refresh: Boolean, conversationId: String, query: String) {
        if (refresh) nextPage = 1
        val page = nextPage
        loading = true
        call(dataManager.fetchParticipants(conversationId, page, PAGE_SIZE, query)) { data ->
            val list = data.getParticipantsResponse()?.getParticipantList() ?: ArrayList()
            // More pages exist while the count fetched so far is below the total. With a total of
            // 45, page 2 gives 40 < 45 (true) and page 3 gives 60 < 45 (false). A missing total
            // counts as 0, so no more pages.
            hasMore = page * PAGE_SIZE < (data.getParticipantsResponse()?.getTotalCount() ?: 0)
            nextPage = page + 1
            view?.onParticipantsFetched(data, refresh, list)
        }
    }

    override fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    override fun isLoading(): Boolean = loading

    override fun canLoadMore(): Boolean = hasMore

    override fun createGroup(type: Int, name: String, userIds: ArrayList<Int>) =
        call(dataManager.createGroupChat(type, name, userIds)) { view?.onGroupCreated(it) }

    override fun updateGroupName(conversationId: String, name: String) =
        call(dataManager.updateGroupName(conversationId, name)) { view?.onGroupNameUpdated(name) }

    override fun removeParticipant(conversationId: String, userId: Int) =
        call(dataManager.removeParticipant(conversationId, userId)) { view?.onParticipantsUpdated() }

    override fun updateReplyPermission(conversationId: String, userId: Int, permission: Int) =
        call(dataManager.updateReplyPermission(conversationId, userId, permission)) { view?.onParticipantsUpdated() }

    /**
     * Both profile checks allow every user.
     */
    override fun canOpenOwnProfile(): Boolean = true

    override fun canOpenParticipantProfile(): Boolean = true

    override fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    private fun <T : Any> call(single: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(single.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ onSuccess(it) }, { e ->
            loading = false
            // showError needs a BaseActivity. For any other view, even a RetrofitException is only
            // logged.
            val screen = view as? BaseActivity
            if (e is RetrofitException && screen != null) screen.showError(e.getErrorMessage()) else ActivityUtils.logException(e)
        }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
