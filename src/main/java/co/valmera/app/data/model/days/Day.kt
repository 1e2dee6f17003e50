package co.valmera.app.data.model.days

/** Reads the parts of a "HH:mm:ss" time. */
class Day {
    companion object {
        fun getHour(time: String?): Int = time?.substringBefore(':')?.toIntOrNull() ?: 0

        fun getMinute(time: String?): Int = time?.split(':')?.getOrNull(1)?.toIntOrNull() ?: 0
    }
}
