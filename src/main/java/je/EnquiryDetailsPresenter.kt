/*
 * Drives the enquiry details screen's server calls through load, which runs each Single on the io
 * scheduler, delivers on ui and calls back only while the view is attached. fetchActivities
 * records the enquiry id and admin id it was given and fetchEnquiry reuses them, so fetchEnquiry
 * needs an earlier fetchActivities, or it asks for enquiry 0 with adminId -1. The follow-ups
 * loaded are also kept for isTimeOverlapping. Activity changes reload the follow-ups on success,
 * and a status change to enrolled goes on to load the organisation's batches.
 */
package je

import android.content.Context
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The enquiry details screen's calls. [caretakerId] is the tutor the caller acts for, [tutorId] the caller; the screen
 * sends -1 as adminId when they are the same. Setting the status "enrolled" offers the tutor's batches to enrol into.
 */
open class EnquiryDetailsPresenter<V : EnquiryDetailsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    val tutorId: Int get() = dataManager.getTutorId()
    /**
     * A selected tutor id of -1 falls back to the caller. Example: selected 12 and caller 5 give
     * 12; selected -1 gives 5.
     */
    val caretakerId: Int get() = dataManager.getSelectedTutorId().takeIf { it != -1 } ?: tutorId

    private var enquiryId = 0
    private var adminId = -1
    /** The follow-ups last loaded, for [isTimeOverlapping]. */
    private var activities: List<EnquiryActivity> = emptyList()

    fun detach() = onDetach()

    /** Reloads the enquiry last shown: its status and its follow-ups. */
    fun fetchEnquiry() {
        load(dataManager.getEnquiry(enquiryId, adminId)) {
            // The view is cast to Context to resolve the status, so the view has to be a Context.
            mvpView?.onStatusUpdated(EnquiryStatus.valueOfStatusValue(it.status, mvpView as Context))
            fetchActivities(enquiryId, adminId)
        }
    }

    fun updateEnquiryStatus(enquiryId: Int, status: EnquiryStatus?, caretakerId: Int) {
        load(dataManager.updateEnquiryStatus(enquiryId, status?.value, caretakerId)) {
            mvpView?.onStatusUpdated(status)
            if (status?.value == "enrolled") {
                // A caretakerId of -1 means the caller acts for themself, so batches are matched
                // against the current user's id instead.
                val owner = caretakerId.takeIf { it != -1 } ?: dataManager.getCurrentUserId()
                // This nested load runs only after the status update succeeded, and only for
                // enrolled.
                load(dataManager.fetchBatches(dataManager.getOrgId())) { model ->
                    mvpView?.showBatchSelector(ArrayList(model.batchesList.orEmpty().filter { it.ownerId == owner }))
                }
            }
        }
    }

    fun fetchActivities(enquiryId: Int, adminId: Int) {
        this.enquiryId = enquiryId
        this.adminId = adminId
        load(dataManager.getEnquiryActivities(enquiryId, adminId)) {
            // A null model or list stores an empty list, and isTimeOverlapping then finds no
            // clash.
            activities = it.enquiryActivityModel?.enquiryActivities.orEmpty()
            mvpView?.onActivitiesLoaded(it)
        }
    }

    /** True when a follow-up not yet done or missed is due within half an hour of the picked date at [hour]:[minute]. */
    fun isTimeOverlapping(c: Calendar, hour: Int, minute: Int): Boolean {
        // The clone leaves the caller's calendar untouched; seconds and milliseconds stay as they
        // were in c.
        val picked = (c.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }.timeInMillis
        // Only follow-ups with no status or "created" count; any other status is skipped.
        return activities.filter { it.status == null || it.status == "created" }.any {
            // A missing or unparsable end time counts as no clash instead of failing the check.
            val due = try { format().parse(it.endTime ?: "")?.time } catch (e: Exception) { null } ?: return@any false
            // Strictly under 30 minutes either way. Example: a follow-up due at 10:00 UTC clashes
            // with a pick of 10:29 but not with 10:30.
            Math.abs(due - picked) < HALF_HOUR
        }
    }

    fun formatEndTime(c: Calendar): String = format().format(c.time)

    fun updateActivityTime(enquiryId: Int, activity: EnquiryActivity, adminId: Int) {
        // Each change reloads the follow-ups, so activities and the view stay current.
        load(dataManager.addEnquiryActivity(enquiryId, activity.type, activity.endTime, adminId)) { fetchActivities(enquiryId, adminId) }
    }

    fun updateActivityStatus(enquiryId: Int, activityId: Int, status: String, adminId: Int) {
        load(dataManager.updateEnquiryActivity(enquiryId, activityId, status, adminId)) { fetchActivities(enquiryId, adminId) }
    }

    fun deleteEnquiry(enquiryId: Int, caretakerId: Int) {
        load(dataManager.deleteEnquiry(enquiryId, caretakerId)) { mvpView?.closeWithResult() }
    }

    /** Enrols the enquiry's student into the batches ticked in [batches]. */
    fun enrollStudents(name: String?, mobile: String?, batches: ArrayList<BatchBaseModel>?, enquiryId: Int) {
        // Only ticked batches are sent; a null list sends none, and a null name or mobile goes as
        // an empty string.
        val ids = batches.orEmpty().filter { it.isSelected }.map { it.batchId }
        load(dataManager.enrolEnquiry(enquiryId, name.orEmpty(), mobile.orEmpty(), ids)) { mvpView?.onStudentAdded() }
    }

    /**
     * Parses and writes end times in UTC with milliseconds; each call builds a new formatter, so
     * none is shared.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun <T : Any> load(call: Single<T>, onSuccess: (T) -> Unit) {
        // Any result after detach, and errors other than RetrofitException, are dropped without a
        // word to the view.
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(
            { if (isViewAttached()) onSuccess(it) },
            { if (isViewAttached() && it is RetrofitException) handleError(it, null, "") }))
    }

    companion object {
        /**
         * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
         */
        private const val HALF_HOUR = 30 * 60 * 1000L
    }
}
