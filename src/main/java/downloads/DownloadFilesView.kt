/*
 * The downloaded-files screen as its presenter drives it: loading state, lists of contents or
 * folders, empty state and reload requests.
 */
package downloads

import v4.Content
import v4.ContentFolder

/** The downloaded-files screen. */
interface DownloadFilesView {
    fun onListFetched(list: ArrayList<Content>)
    fun onFilteredListFetched(list: ArrayList<Content>, text: String?)
    fun onItemsFetched(items: ArrayList<ContentFolder>)
    fun onNoData()
    fun fetchContent()
    fun refreshContent()
    fun showLoading()
    fun hideLoading()
}
