package timings

import data.DataManager
import java.util.Calendar

/** The presenter of a test's timings step: the time labels and the checks of the chosen times. */
interface TimingsPresenter<V> {
    fun attachView(view: V)
    fun detachView()
    fun getDataManager(): DataManager
    fun isNextStepEnabled(): Boolean
    fun formatDisplayDateTime(c: Calendar?): String
    fun formatDateTime(c: Calendar?): String
    fun formatDate(c: Calendar?): String
    fun formatTime(c: Calendar?): String
    fun isBeforeNow(c: Calendar?): Boolean
    fun isEndAfterStart(start: Calendar?, end: Calendar?): Boolean
    fun isTimeBeforeNow(date: Calendar?, hour: Int, minute: Int): Boolean
    fun getDateInMillis(date: String?): Long
}
