package login

/** A page of the step-by-step login pager; the host forwards back presses and its primary button to the current page. */
interface LoginStepFragment {
    /** Null when the page does not handle back, so the host closes. */
    fun handleBack(): Unit? = null

    fun retryFallback() {}

    fun onNavigateBack() {}
}
