/*
 * Callbacks StudentHomeworkPresenter drives: the loaded homework, the result dialog, submit
 * finished after failure, and toasts.
 */
package homeworkdetail

import co.valmera.app.data.model.homework.AssignmentStudentDetail

/** The student's homework screen. */
interface HomeworkDetailView {
    fun showHomeworkDetail(homeworkDetail: AssignmentStudentDetail)
    fun showSubmitResultDialog(isResubmission: Boolean)
    fun onSubmitFinished()
    fun showToast(message: String?)
}
