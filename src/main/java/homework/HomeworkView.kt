/*
 * Callbacks a homework presenter drives: loading indicators, toasts by string resource, the
 * homework's details or their failure, pages of students, deletion and status updates.
 */
package homework

import androidx.annotation.StringRes
import co.valmera.app.data.model.homework.AssignmentDetailModel
import co.valmera.app.data.model.homework.AssignmentStudentModel

/** The tutor's homework screen as its presenter sees it. */
interface HomeworkView {
    fun showLoading()
    fun hideLoading()
    fun showToast(@StringRes res: Int)
    fun onHomeworkDeleted()
    fun showHomeworkDetails(details: AssignmentDetailModel.AssignmentDetail?)
    fun onHomeworkDetailsError()
    fun showStudents(clear: Boolean, data: AssignmentStudentModel.Data)
    fun onStatusUpdated(sendSms: Boolean)
}
