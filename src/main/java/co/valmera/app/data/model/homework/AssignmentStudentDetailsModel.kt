package co.valmera.app.data.model.homework

import co.valmera.app.data.model.base.StudentBaseModel

/** One page of a homework's submitted students to approve, with how many submitted in all. */
class AssignmentStudentDetailsModel {
    var totalStudents: Int = 0
    var students: ArrayList<StudentBaseModel>? = null
}
