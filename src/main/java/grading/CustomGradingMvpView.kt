package grading

import co.valmera.app.data.model.gradingSetting.GradingSetting

/** The custom grading screen as its presenter sees it. */
interface CustomGradingMvpView {
    fun closeScreen()
    fun showGrades(grades: GradingSetting)
}
