package co.valmera.app.data.model.tests.student

import co.valmera.app.data.model.tests.TestSections

/** A student's result in one attempt of a store test (Gson). A rank of 0 means unranked; null marks mean absent. */
class StudentTestStats {
    var isEvaluated: Boolean = false
    var rank: Int = 0
    var scoredMarks: Double? = null
    var maxMarks: Double? = null
    var maxScoredMarks: Double? = null
    var avgMarks: Double? = null
    var studentObtainedGrade: String? = null
    var studentTimeTaken: String? = null
    var avgTimeTaken: String? = null
    var solutionUrl: String? = null
    var submissionTime: String? = null
    var sectionsList: ArrayList<TestSections>? = null
}
