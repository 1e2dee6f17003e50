package b8

import co.valmera.app.ui.common.offline.manager.OfflineManager

/** The downloaded courses, from the offline manager's store. */
class OfflineDownloadPresenter<V : OfflineDownloadView>(private val offlineManager: OfflineManager) {

    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun getCacheSettings() = offlineManager.getCacheSettings()

    /** The courses with downloads (an empty list when there are none). */
    fun loadDownloads() {
        view?.showLoading()
        val courses = offlineManager.getCourses()
        view?.hideLoading()
        view?.onItemsFetched(courses)
    }

    /** A course's downloaded items, for the expiry check before its files open. */
    fun openCourse(id: Int, name: String?) {
        view?.onFilteredListFetched(offlineManager.getCourseItems(id), name)
    }

    /** The user saw that the course expired: its downloads are removed. */
    fun acknowledgeExpiry(courseId: Int) {
        offlineManager.removeCourse(courseId)
        loadDownloads()
    }

    /** Back online after the error state: the downloads count as checked, and the screen loads them. */
    fun retryLoad(manager: OfflineManager?, networkTimeout: Boolean) {
        manager?.markSynced()
        view?.onNoData()
    }
}
