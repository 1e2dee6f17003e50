package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.student.TestLinkModel
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * The peer-challenge page's calls. The page's bridge calls [refreshAccessToken] and [fetchTestLink] from its own
 * thread, so results are set on the main thread.
 */
class PeerChallengeViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val testLink = MutableLiveData<TestLinkModel>()
    private val closeScreen = MutableLiveData<Boolean>()

    fun isLoggedIn(): Boolean = dataManager.isLoggedIn()

    /** The user's hash that the page's link carries; asked while the link is opened, null when it can't be had. */
    fun getUserHash(): String? = try {
        dataManager.fetchUserHash().subscribeOn(scheduler.io()).blockingGet()
    } catch (e: RuntimeException) {
        ActivityUtils.logException(e)
        null
    }

    /** A new access token for the batch's page; when none is given the session is over and the screen closes. */
    fun refreshAccessToken(batchId: Int) {
        disposables.add(dataManager.refreshAccessToken(batchId).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({}, {
                ActivityUtils.logException(it)
                closeScreen.value = true
            }))
    }

    fun fetchTestLink(batchTestId: Int?) {
        disposables.add(dataManager.fetchTestLink(batchTestId ?: return).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ testLink.value = it }, { ActivityUtils.logException(it) }))
    }

    fun getTestLinkLiveData(): LiveData<TestLinkModel> = testLink

    fun getCloseScreenLiveData(): LiveData<Boolean>? = closeScreen

    override fun onCleared() = disposables.clear()
}
