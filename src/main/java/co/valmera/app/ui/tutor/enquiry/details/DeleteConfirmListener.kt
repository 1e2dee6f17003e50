/*
 * Handles the delete-enquiry confirmation dialog, where both buttons dismiss it. Confirming asks
 * the activity's presenter to delete the activity's current enquiry, passing -1 instead of
 * caretakerId when it equals tutorId.
 */
package co.valmera.app.ui.tutor.enquiry.details

import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import listeners.ConfirmDialogListener

class DeleteConfirmListener(
    private val dialog: CommonMessageDialog, private val activity: EnquiryDetailsActivity
) : ConfirmDialogListener {
    override fun onPositiveClick() {
        dialog.dismiss()
        activity.enquiry?.let {
            activity.presenter.deleteEnquiry(
                it.id, if (activity.presenter.caretakerId == activity.presenter.tutorId) {
                    -1
                } else {
                    activity.presenter.caretakerId
                }
            )
        }
    }

    override fun onNegativeClick() {
        dialog.dismiss()
    }
}
