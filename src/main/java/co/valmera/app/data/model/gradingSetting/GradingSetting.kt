package co.valmera.app.data.model.gradingSetting

/** The grade bands A (highest) to F of a tutor (Gson); a band not in use is null. */
class GradingSetting {
    var gradeA: Grade? = null
    var gradeB: Grade? = null
    var gradeC: Grade? = null
    var gradeD: Grade? = null
    var gradeE: Grade? = null
    var gradeF: Grade? = null

    class Grade {
        var min: Int? = null
        var max: Int? = null
    }
}
