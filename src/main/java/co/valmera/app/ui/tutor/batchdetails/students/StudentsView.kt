package co.valmera.app.ui.tutor.batchdetails.students

import co.valmera.app.data.model.base.StudentBaseModel

/** What [StudentsPresenter] reports to the students list. */
interface StudentsView {
    fun showStudents(students: ArrayList<StudentBaseModel>, totalCount: Int)
    fun onRequestsAccepted(message: String?)
    fun showError(message: String?)
}
