package co.valmera.app.data.model.homework

/** One page of a homework's students (homework students call). */
class AssignmentStudentModel {
    var data: Data? = null

    class Data {
        var students: ArrayList<AssignmentStudentInfoModel>? = null
    }
}
