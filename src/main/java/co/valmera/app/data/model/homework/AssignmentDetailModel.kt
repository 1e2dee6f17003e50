package co.valmera.app.data.model.homework

/** A homework's details (homework details call). */
class AssignmentDetailModel {
    var data: AssignmentDetail? = null

    /** What the tutor's homework screen shows: the topic, who set it, when it is due, the notes and how many submitted. */
    class AssignmentDetail {
        var id: Int = 0
        var topic: String? = null
        var tutorName: String? = null
        var submissionDate: String? = null
        var notes: String? = null
        var totalStudents: Int = 0
        var submittedStudents: Int = 0
    }
}
