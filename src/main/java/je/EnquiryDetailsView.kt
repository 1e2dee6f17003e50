/*
 * Declares the screen-side callbacks for an added student, a status change, loaded activities,
 * offering a batch selector and closing with a result. The status, model and list arguments are
 * nullable, so implementations must handle null.
 */
package je

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryStatus

/** The enquiry details screen as its presenter sees it. */
interface EnquiryDetailsView {
    fun onStudentAdded()
    fun onStatusUpdated(status: EnquiryStatus?)
    fun onActivitiesLoaded(model: EnquiryListActivityModel?)
    fun showBatchSelector(selectableList: ArrayList<BatchBaseModel>?)
    fun closeWithResult()
}
