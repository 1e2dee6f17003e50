package co.valmera.app.utils

/** Small helpers shared by screens. */
object CommonUtils {

    @JvmStatic
    fun isTextNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()
}
