/*
 * Builds JSON bodies for creating or changing events and sends them through the data manager on
 * the io scheduler, with results on the ui scheduler. Success calls back into the attached view,
 * if there is one. Every failure goes through fail. A RetrofitException is handed to
 * BasePresenter's handleError; anything else is only logged and the view is not told.
 */
package events

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.util.Calendar

/** [CreateEventPresenter] over the server; the event goes to the batches whose `isSelected` is set. */
class CreateEventPresenterImpl<V : CreateEventView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), CreateEventPresenter<V> {

    /**
     * The organisation's batches reach the view through onBatchesSelected.
     */
    override fun fetchBatches() {
        compositeDisposable.add(dataManager.fetchBatches(dataManager.getOrgId())
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ mvpView?.onBatchesSelected(it.batchesList) }, { fail(it) }))
    }

    override fun createEvent(name: String, batches: ArrayList<BatchBaseModel>?, dateTime: String, notify: Boolean) {
        // A null list counts as empty, and only the ids of selected batches are sent.
        val ids = JsonArray().apply { batches.orEmpty().filter { it.isSelected }.forEach { add(it.batchId) } }
        // With no selected batch, no request is made. The elvis operator with Unit keeps the
        // return type Unit when no view is attached.
        if (ids.size() == 0) return mvpView?.showSelectBatchError() ?: Unit
        val body = JsonObject().apply {
            addProperty("name", name)
            add("batchIds", ids)
            addProperty("date", dateTime)
            addProperty("sendNotification", notify)
        }
        compositeDisposable.add(dataManager.createEvent(body).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ mvpView?.onEventCreated(notify, false) }, { fail(it) }))
    }

    /**
     * An update sends only the name, date and notify flag, so the event's batches stay as they
     * were.
     */
    override fun updateEvent(eventId: Int, dateTime: String, name: String, notify: Boolean) {
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("date", dateTime)
            addProperty("sendNotification", notify)
        }
        compositeDisposable.add(dataManager.updateEvent(eventId, body).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ mvpView?.onEventUpdated() }, { fail(it) }))
    }

    override fun isTimeInPast(c: Calendar, hour: Int, minute: Int): Boolean {
        // The calendar is cloned, so the caller's calendar keeps its own hour and minute. Its
        // seconds and milliseconds carry over into the comparison.
        val picked = (c.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        // For example, if it is now 10:00 today and c is today, hour 9 minute 30 is in the past,
        // while the same time tomorrow is not.
        return picked.before(Calendar.getInstance())
    }

    override fun getBatchNames(batches: ArrayList<BatchBaseModel>?): String =
        batches.orEmpty().filter { it.isSelected }.joinToString(", ") { it.name }

    private fun fail(e: Throwable) {
        if (e is RetrofitException) handleError(e, null, "") else helpers.ActivityUtils.logException(e)
    }
}
