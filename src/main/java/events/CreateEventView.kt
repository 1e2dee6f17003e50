package events

import co.valmera.app.data.model.base.BatchBaseModel

/** The create-or-edit event screen as its presenter sees it. */
interface CreateEventView {
    fun onBatchesSelected(selectedItems: ArrayList<BatchBaseModel>?)
    fun showSelectBatchError()
    fun onEventCreated(sendNotification: Boolean, showError: Boolean?)
    fun onEventUpdated()
}
