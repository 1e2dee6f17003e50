package recommendcourse

/** The recommend-a-course screen, as its presenter sees it. */
interface RecommendCourseView {
    fun onNavigateBack()
    fun onRecommendError(errorMessage: String)
}
