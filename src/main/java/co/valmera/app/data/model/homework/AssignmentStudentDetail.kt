package co.valmera.app.data.model.homework

import co.valmera.app.data.model.notices.history.Attachment

/**
 * A homework as one student sees it: the task, the tutor's remarks and the student's own answers.
 * Dates are "yyyy-MM-dd HH:mm:ss" texts (so they compare in time order).
 */
class AssignmentStudentDetail {
    var topic: String? = null
    var tutorName: String? = null
    var submissionDate: String? = null
    var submittedOn: String? = null
    var statusValueToShow: String? = null
    var statusColor: String = "#9E9E9E"
    var notes: String? = null
    var tutorRemarks: String? = null
    val attachments: ArrayList<Attachment>? = null
    val remarksAttachments: ArrayList<Attachment>? = null
    val answers: ArrayList<Attachment>? = null
    var batchOwnerUserId: Int? = null
    var conversationId: String = ""
    var status: String? = null
    var canSubmit: Boolean = false
}
