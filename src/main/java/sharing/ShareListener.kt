package sharing

/** A screen that offers sharing: whether it has something to share. */
interface ShareListener {
    fun hasShareData(): Boolean
}
