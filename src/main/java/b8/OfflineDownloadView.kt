/*
 * Callbacks the offline downloads presenter uses: the course list, one course's downloaded items
 * with its name, the empty state and loading.
 */
package b8

import v4.CourseData
import v4.DownloadedCourse

/** The downloaded-courses screen. */
interface OfflineDownloadView {
    fun onItemsFetched(list: ArrayList<CourseData>)
    fun onFilteredListFetched(list: ArrayList<DownloadedCourse>, courseName: String?)
    fun onListFetched(list: ArrayList<DownloadedCourse>)
    fun onNoData()
    fun refreshContent()
    fun showLoading()
    fun hideLoading()
}
