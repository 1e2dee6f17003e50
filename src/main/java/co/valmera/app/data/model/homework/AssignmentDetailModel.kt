package co.valmera.app.data.model.homework

/** A homework's details (homework details call). */
class AssignmentDetailModel {
    var data: AssignmentDetail? = null

    class AssignmentDetail
}
