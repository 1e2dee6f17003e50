package ic

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel

/** The student picker as its presenter sees it. */
interface HomeworkStudentView {
    fun onSubmitSuccess()
    fun onStudentListLoaded(isRefresh: Boolean, list: ArrayList<StudentBaseModel>)
    fun onStudentDetailsLoaded(isRefresh: Boolean, model: AssignmentStudentDetailsModel?)
}
