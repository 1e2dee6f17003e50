package co.valmera.app.data.model.homework

/** A student's row in a homework's status list; [attachments] is a count, [late] a flag. */
class AssignmentStudentInfoModel {
    var id: Int = 0
    var name: String? = null
    var imageUrl: String? = null
    var attachments: Int = 0
    var late: Int = 0
    var status: String? = null
    var statusColor: String? = null
}
