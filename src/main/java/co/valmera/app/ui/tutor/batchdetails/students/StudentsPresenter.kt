package co.valmera.app.ui.tutor.batchdetails.students

/** Loads the students or the join requests of a batch (or a course) for [StudentsView], and accepts all requests. */
interface StudentsPresenter {
    fun onAttach(view: StudentsView)
    fun onDetach()
    /** The batch, or the course when [batchId] is -1. */
    fun setSource(batchId: Int, courseId: Int)
    fun setSearchText(text: String?)
    /** [requestType]: an AppConstants.RequestFilter value. */
    fun loadStudents(requestType: String)
    fun acceptAllRequests()
}
