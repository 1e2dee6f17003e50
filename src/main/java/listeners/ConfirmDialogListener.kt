package listeners

/** The answer of a message dialog: its positive or its negative button. */
interface ConfirmDialogListener {
    fun onPositiveClick()
    fun onNegativeClick()
}
