package co.valmera.app.utils

import java.io.File

/** File helpers of the upload screens. */
object FileUtils {

    /** The file's type as the upload calls name it: its extension, lower-case (e.g. "pdf", "jpg"). */
    @JvmStatic
    fun getFileType(file: File): String = file.extension.lowercase()
}
