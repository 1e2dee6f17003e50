package pe

import android.os.Bundle

/** The tutors under a caretaker (the committed CaretakerTutorsPresenter) and the tutor the caretaker acts for. */
interface CaretakerTutorsMvpPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchCaretakerTutors()

    /** The signed-in tutor's user id, -1 for any other role. */
    fun getTutorId(): Int
    fun setSelectedTutorId(tutorId: Int)
    fun retryApiCall(bundle: Bundle, apiTag: String)
}
