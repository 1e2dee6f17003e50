package co.valmera.app.data.model.tests.student

/** A student's results of a store test: the first and, after a reattempt, the last attempt (Gson). */
class StudentTestStatsv2 {
    var resultLabel: String? = null
    var firstAttempt: StudentTestStats? = null
    var lastAttempt: StudentTestStats? = null
}
