package events

import co.valmera.app.data.model.base.BatchBaseModel
import java.util.Calendar

/** Creates an event for some of the tutor's batches, or changes one. */
interface CreateEventPresenter<V : CreateEventView> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchBatches()
    fun createEvent(name: String, batches: ArrayList<BatchBaseModel>?, dateTime: String, notify: Boolean)
    fun updateEvent(eventId: Int, dateTime: String, name: String, notify: Boolean)
    fun isTimeInPast(c: Calendar, hour: Int, minute: Int): Boolean
    fun getBatchNames(batches: ArrayList<BatchBaseModel>?): String
}
