package co.valmera.app.utils

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import helpers.ActivityUtils
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import co.valmera.app.data.model.notices.history.Attachment
import java.io.File

/** Local files picked for upload: their paths, kinds (by MIME type) and attachments. */
object FileUtils {

    fun isImage(mimeType: String?): Boolean = mimeType?.startsWith("image/") == true

    fun isAudio(mimeType: String?): Boolean = mimeType?.startsWith("audio/") == true

    /** PDF, text, Word, Excel and PowerPoint files. */
    fun isDocument(mimeType: String?): Boolean = mimeType != null && (mimeType == "application/pdf"
        || mimeType.startsWith("text/") || mimeType.startsWith("application/msword") || mimeType.startsWith("application/vnd.ms-")
        || mimeType.startsWith("application/vnd.openxmlformats-officedocument"))

    fun getUris(attachments: List<Attachment>): ArrayList<Uri> = ArrayList(attachments.map { it.pathUri })

    /** The file path of a file or content URI (a plain path stays as it is; content without one is copied to the cache); "" when it cannot be resolved. */
    fun getPath(context: Context, uri: String): String {
        val parsed = Uri.parse(uri)
        return when (parsed.scheme) {
            null -> uri
            ContentResolver.SCHEME_FILE -> parsed.path ?: ""
            ContentResolver.SCHEME_CONTENT -> try {
                context.contentResolver.query(parsed, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                } ?: copyToCache(context, parsed)?.absolutePath ?: ""
            } catch (e: RuntimeException) {
                ""
            }
            else -> ""
        }
    }

    /** A local attachment (id -1, no url yet) for the file [path] (a path or file/content URI) names. */
    fun createAttachment(path: String, context: Context): Attachment {
        val file = File(getPath(context, path))
        return Attachment(localPath = file.absolutePath, fileName = file.name, format = file.extension.lowercase())
    }

    /** A copy, in the app's cache, of the content [uri] names (under its display name); null when it cannot be read. */
    private fun copyToCache(context: Context, uri: Uri): File? {
        return try {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }?.substringAfterLast('/')?.takeIf { it.isNotEmpty() } ?: return null
            val file = File(context.cacheDir, name)
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
            file
        } catch (e: Exception) {
            null
        }
    }

    /** Opens a local file in an app that views its type (shared through the app's file provider). */
    fun openFile(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            ActivityUtils.logException(e)
        }
    }

    /** The file's type as the upload calls name it: its extension, lower-case (e.g. "pdf", "jpg"). */
    @JvmStatic
    fun getFileType(file: File): String = file.extension.lowercase()

    /** Images and videos, by the attachment's format (its extension). */
    fun isMediaFormat(format: String?): Boolean =
        format?.lowercase() in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "mp4", "mkv", "3gp", "webm", "mov")
}
