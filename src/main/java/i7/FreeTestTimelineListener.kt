package i7

/** Receives what the free test time and attempts sheets set. */
interface FreeTestTimelineListener {
    fun onStartTimeSelected(startTime: String, epochTime: Long)
    fun onEndTimeSelected(endTime: String, epochTime: Long)
    fun onAttemptsChanged(attemptsText: String)
}
