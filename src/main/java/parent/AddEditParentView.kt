package parent

/** The add/edit parent screen as its presenter sees it. */
interface AddEditParentView {
    fun getCountryIso(): String
    fun onParentSaved()
}
