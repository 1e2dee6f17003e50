package downloads

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.common.offline.manager.OfflineManager
import data.DataManager
import drm.LicenseService
import v4.Content

/** A course's downloaded files, from the offline manager's store; DRM licences renewed through the licence service. */
class DownloadFilesPresenter<V : DownloadFilesView>(
    private val dataManager: DataManager,
    private val offlineManager: OfflineManager
) {

    private var view: V? = null
    /** Licences answered in the running "sync all". */
    private var synced = 0

    fun attachView(view: V) {
        this.view = view
    }

    fun fetchOfflineContent(courseName: String?) {
        view?.showLoading()
        val list = offlineManager.getContents(courseName)
        view?.hideLoading()
        view?.onListFetched(list)
    }

    fun deleteContent(id: String, courseName: String?) {
        offlineManager.deleteContent(id)
        fetchOfflineContent(courseName)
    }

    fun saveSelectedContent(content: Content) {
        offlineManager.selectedContent = content
    }

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    /** Renews one video's licence; once all [count] are answered the list reloads. */
    fun syncAll(id: String, path: String, count: Int) {
        if (LicenseService.renew(id, path)) offlineManager.markSynced()
        if (++synced >= count) {
            synced = 0
            view?.fetchContent()
        }
    }
}
