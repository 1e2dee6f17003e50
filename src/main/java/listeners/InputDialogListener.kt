package listeners

/** The answer of an input dialog, with the text entered. */
interface InputDialogListener {
    fun onPositiveClick(text: String)
    fun onNegativeClick(text: String)
}
