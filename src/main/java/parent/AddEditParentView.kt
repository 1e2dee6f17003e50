package parent

/** The add/edit parent screen as its presenter sees it. */
interface AddEditParentView {
    fun getCountryIso(): String
    fun onParentSaved()
    /** Shows a message as the screen shows its other errors (the screen's snackbar). */
    fun showMessage(message: String?)
}
