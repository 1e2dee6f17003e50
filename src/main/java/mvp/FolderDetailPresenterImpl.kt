/*
 * Runs each folder request through one helper. It subscribes on the I/O scheduler, delivers on the
 * UI scheduler and keeps the subscription in a shared CompositeDisposable. Results go to the
 * attached view, if there is one.
 */
package mvp

import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [FolderDetailPresenter] over the server; a failed call hides the progress and shows the server's message. */
class FolderDetailPresenterImpl<V : FolderDetailView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : FolderDetailPresenter<V> {

    private var view: V? = null
    private var folderId = 0
    /**
     * Cleared in onDetach, which disposes requests still in flight so their results never arrive.
     */
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        disposables.clear()
        view = null
    }

    override fun setFolderId(id: Int) {
        folderId = id
    }

    override fun fetchFolderDetail(id: Int) = run(dataManager.fetchFolderDetail(id)) { view?.onFolderDetailFetched(it) }

    override fun deleteFolder(id: Int) = run(dataManager.deleteFolder(id)) { view?.onFolderDeleted() }

    /**
     * On success, hides the progress before telling the view that the attachments changed.
     */
    override fun addAttachment(folderId: Int, attachment: Attachment) = run(dataManager.addFolderAttachment(folderId, attachment)) {
        view?.hideLoading()
        view?.onAttachmentsUpdated()
    }

    /**
     * Removes the attachment by its id, not by the whole object.
     */
    override fun removeAttachment(folderId: Int, attachment: Attachment) =
        run(dataManager.removeFolderAttachment(folderId, attachment.id)) { view?.onAttachmentsUpdated() }

    /**
     * True only when the stored user type equals the tutor role's value.
     */
    override fun isTutor(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    /** The folders of this screen are managed by tutors; the server checks the folder's batch. */
    override fun canManageResources(): Boolean = isTutor()

    override fun getDataManager(): DataManager = dataManager

    override fun getPermissionEnums(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /**
     * An error hides the progress, then shows a message only when the view is a BaseActivity. The
     * message is a RetrofitException's server message, or else the throwable's own message.
     */
    private fun <T : Any> run(call: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ onSuccess(it) }, {
            view?.hideLoading()
            (view as? co.valmera.app.ui.base.BaseActivity)?.showError((it as? RetrofitException)?.getErrorMessage() ?: it.message)
        }))
    }
}
