package helpers

import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.FileUtils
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

    companion object {
        /** Asks for a signed URL for [file] and puts the file there, on the calling thread; null when either step fails. */
        fun uploadWithSignedUrl(file: File, dataManager: DataManager, isPublic: Boolean): Attachment? {
            if (!file.isFile) return null
            val type = FileUtils.getFileType(file)
            val signed = try {
                dataManager.requestSignedUrls(dataManager.getAccessToken(), CommonUtils.createUploadParams(type, 1, isPublic))
                    .execute().takeIf { it.code() == 200 }?.body()?.data?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            val url = signed?.uploadSignedUrl ?: return null
            var uploaded: Attachment? = null
            S3Uploader(file, url, signed.key ?: "", type, dataManager).apply {
                setUploadListener(object : FileUploadListener {
                    override fun onProgress(progress: Long) {}
                    override fun onUploaded(attachment: Attachment) {
                        uploaded = attachment
                    }
                    override fun onError(e: Exception) {}
                })
            }.upload()
            return uploaded
        }
    }
}
