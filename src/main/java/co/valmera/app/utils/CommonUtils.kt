package co.valmera.app.utils

import co.valmera.app.data.model.base.NameId

/** Shared small helpers. */
object CommonUtils {

    /** The tags' names, comma-separated ("" for none). */
    @JvmStatic
    fun joinNames(tags: List<NameId>?): String = tags.orEmpty().mapNotNull { it.name }.joinToString(", ")
}
