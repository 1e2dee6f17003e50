package navigation

/** Told when the user steps back inside a sheet or page the screen hosts. */
interface BackClickListener {
    fun onBackClicked() {}
}
