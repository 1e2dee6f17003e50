package helpers

import co.valmera.app.data.model.notices.history.Attachment
import data.DataManager
import listeners.FileUploadListener
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File
import java.io.IOException

/**
 * Puts one file to its signed upload URL, on the calling thread, and reports the uploaded file
 * (its public URL is the signed URL without the signature) or the error.
 */
class S3Uploader(
    private val file: File,
    private val signedUrl: String,
    private val key: String,
    private val fileType: String,
    private val dataManager: DataManager
) {
    private var listener: FileUploadListener? = null

    fun setUploadListener(listener: FileUploadListener) {
        this.listener = listener
    }

    fun upload() {
        try {
            val response = dataManager.uploadFile(signedUrl, RequestBody.create(MediaType.parse("application/octet-stream"), file)).execute()
            if (!response.isSuccessful) throw IOException("Upload failed: HTTP ${response.code()}")
            listener?.onProgress(file.length())
            listener?.onUploaded(Attachment(fileType, key, signedUrl.substringBefore('?'), file.name))
        } catch (e: IOException) {
            listener?.onError(e)
        }
    }
}
