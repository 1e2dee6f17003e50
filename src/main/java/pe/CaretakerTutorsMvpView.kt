package pe

import co.valmera.app.data.model.caretaker.GetTutorsModel

/** The screen a [CaretakerTutorsMvpPresenter] hands the tutors to. */
interface CaretakerTutorsMvpView {
    fun showLoading()
    fun hideLoading()
    fun setTutors(model: GetTutorsModel)
}
