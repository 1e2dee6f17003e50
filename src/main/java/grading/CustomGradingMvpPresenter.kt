package grading

import com.google.gson.JsonObject

/** Loads the tutor's grade bands and saves the edited ones. */
interface CustomGradingMvpPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun getGradingSettings()
    fun uploadGrades(params: JsonObject)
}
