/*
 * Role, user id, org settings and current user are read from the data manager. Delete and edit run
 * as RxJava singles, subscribed on the io scheduler and observed on the ui scheduler. Both
 * requests go through one helper, which hides the view's loading first and then reports either
 * success or an error message. Subscriptions are held in a composite. onDetach clears it and nulls
 * the view, so answers that arrive after detach reach no screen.
 */
package announcement

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [AnnouncementPresenter] over the stored session and the server. */
class AnnouncementPreviewPresenter<V : AnnouncementView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : AnnouncementPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        disposables.clear()
        view = null
    }

    override fun isTutor(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    override fun isBatchOwner(ownerId: Int): Boolean = dataManager.getUserId() == ownerId

    override fun getOrgSettings() = dataManager.getOrgSettingsResponse()?.data

    override fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    /**
     * Nulls are dropped and the rest is joined tutor first, then time. ("Tutor A", "10:30") gives
     * "Tutor A, 10:30". A null tutor gives just "10:30", and both null give an empty string. Empty
     * strings are kept, so ("", "10:30") gives ", 10:30".
     */
    override fun formatAnnouncementDetails(time: String?, tutorName: String?): String =
        listOfNotNull(tutorName, time).joinToString(", ")

    override fun deleteAnnouncement(id: Int) =
        call(dataManager.deleteAnnouncement(id)) { view?.onAnnouncementDeleted() }

    /** The course id is not needed: the server knows where announcement [id] belongs. */
    override fun editAnnouncement(courseId: Int, id: Int, message: String, attachments: ArrayList<Attachment>?) =
        call(dataManager.editAnnouncement(id, message, attachments)) { view?.onAnnouncementEdited(message) }

    private fun <T : Any> call(request: Single<T>, onDone: () -> Unit) {
        disposables.add(request.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({
            view?.hideLoading()
            onDone()
        }, {
            view?.hideLoading()
            // A RetrofitException supplies its own error message. If that message is null, or the
            // error is of another type, the throwable's message is used, and it may be null.
            view?.onError((it as? RetrofitException)?.getErrorMessage() ?: it.message)
        }))
    }
}
