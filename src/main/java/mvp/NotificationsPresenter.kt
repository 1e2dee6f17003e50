/*
 * Turns the screen's JSON text into JsonObject requests and forwards the SMS-count, create and
 * edit calls to the data manager. Each call is subscribed on the I/O scheduler and observed on the
 * UI scheduler.
 */
package mvp

import callbacks.SmsCountView
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonParser
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.util.Calendar

/** [NotificationsMvpPresenter] over the server; a refused send is shown on the screen and keeps it open. */
class NotificationsPresenter<V : NotificationsMvpView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : NotificationsMvpPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    override fun isLoggedIn(): Boolean = dataManager.isLoggedIn()

    /**
     * A null text is sent as empty. The count reaches the view only if the view also implements
     * SmsCountView, and failures are only logged.
     */
    override fun fetchSmsCount(text: String?, type: String) {
        disposables.add(dataManager.fetchSmsCount(text.orEmpty(), type).subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ (view as? SmsCountView)?.onSmsCountFetched(it) }, { ActivityUtils.logException(it) }))
    }

    override fun isPastTime(c: Calendar): Boolean = c.before(Calendar.getInstance())

    /**
     * Parsing happens before any request, on the caller's thread, so malformed text or JSON that
     * is not an object throws there.
     */
    override fun createNotification(json: String) = send(dataManager.createNotification(JsonParser.parseString(json).asJsonObject))

    /**
     * A null id is sent as empty.
     */
    override fun editNotification(json: String, id: String?) =
        send(dataManager.editNotification(id.orEmpty(), JsonParser.parseString(json).asJsonObject))

    override fun getPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    override fun getLoggedInUser(): UserBaseModel = dataManager.getCurrentUser()

    override fun getDataManager(): DataManager = dataManager

    /**
     * The response body is discarded. A failure reaches the view only if the view is a
     * BaseActivity, with the server message from a RetrofitException and null otherwise.
     */
    private fun send(call: Single<*>) {
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ view?.onSuccess() }, { e ->
            (view as? BaseActivity)?.onError((e as? RetrofitException)?.getErrorMessage())
        }))
    }
}
