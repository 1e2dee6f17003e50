package timings

import data.DataManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * [TimingsPresenter] of the test editor. A test has no step after its timings here (the create-test wizard, whose
 * offline tests go on to a next step, is not part of the app), so [isNextStepEnabled] is false.
 */
class TestTimingsPresenter<V>(private val dataManager: DataManager) : TimingsPresenter<V> {

    private var view: V? = null

    override fun attachView(view: V) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun getDataManager(): DataManager = dataManager

    override fun isNextStepEnabled(): Boolean = false

    override fun formatDisplayDateTime(c: Calendar?): String = format(c, "dd MMM yyyy, hh:mm a")

    override fun formatDateTime(c: Calendar?): String = format(c, "dd MMM yyyy, hh:mm a")

    override fun formatDate(c: Calendar?): String = format(c, "dd MMM yyyy")

    override fun formatTime(c: Calendar?): String = format(c, "hh:mm a")

    override fun isBeforeNow(c: Calendar?): Boolean = c != null && c.timeInMillis < System.currentTimeMillis()

    /** True when [end] is later than [start]. */
    override fun isEndAfterStart(start: Calendar?, end: Calendar?): Boolean = start != null && end != null && end.after(start)

    /** True when [date] at [hour]:[minute] is already past. */
    override fun isTimeBeforeNow(date: Calendar?, hour: Int, minute: Int): Boolean {
        val time = (date?.clone() as? Calendar) ?: return false
        time.set(Calendar.HOUR_OF_DAY, hour)
        time.set(Calendar.MINUTE, minute)
        return isBeforeNow(time)
    }

    /** A batch's creation date (epoch milliseconds, or "yyyy-MM-dd HH:mm:ss") in milliseconds; 0 when unknown. */
    override fun getDateInMillis(date: String?): Long {
        if (date.isNullOrBlank()) return 0
        date.toLongOrNull()?.let { return it }
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date)?.time ?: 0
        } catch (e: ParseException) {
            0
        }
    }

    private fun format(c: Calendar?, pattern: String): String =
        if (c == null) "" else SimpleDateFormat(pattern, Locale.getDefault()).format(c.time)
}
