package homework

import android.os.Bundle

/** The tutor's homework screen: its details, its students page by page, deletion, and retries of failed calls. */
interface HomeworkPresenter<V> {
    fun deleteHomework(hwId: Int)
    fun fetchHomeworkDetails(hwId: Int, batchCode: String?)
    fun fetchHomeworkStudents(clear: Boolean, hwId: Int, search: String?, status: String?)
    fun hasMoreItems(): Boolean
    fun isLoading(): Boolean
    fun retryApiCall(data: Bundle?, api: String)
}
