package co.valmera.app.utils

import com.google.gson.JsonObject

/** Small helpers shared by screens. */
object CommonUtils {

    /** The body of the signed-URLs call: [count] upload URLs for files of [fileType], public or private. */
    @JvmStatic
    fun createUploadParams(fileType: String, count: Int, isPublic: Boolean): JsonObject = JsonObject().apply {
        addProperty("fileType", fileType)
        addProperty("count", count)
        addProperty("isPublic", isPublic)
    }
}
