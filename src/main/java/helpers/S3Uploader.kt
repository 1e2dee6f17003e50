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
        /** Asks for a signed URL for [file] and puts the file there, on the calling thread; [listener] hears the outcome. */
        fun uploadWithSignedUrl(file: File, dataManager: DataManager, isPublic: Boolean, listener: FileUploadListener) {
            try {
                if (!file.isFile) throw IOException("No such file: ${file.path}")
                val type = FileUtils.getFileType(file)
                val response = dataManager.requestSignedUrls(dataManager.getAccessToken(), CommonUtils.createUploadParams(type, 1, isPublic)).execute()
                val signed = response.body()?.data?.firstOrNull()?.takeIf { response.code() == 200 }
                val url = signed?.uploadSignedUrl ?: throw IOException("No upload URL")
                S3Uploader(file, url, signed.key ?: "", type, dataManager).apply { setUploadListener(listener) }.upload()
            } catch (e: Exception) {
                listener.onError(e)
            }
        }

        /** As above; the uploaded file, or null when a step fails. */
        fun uploadWithSignedUrl(file: File, dataManager: DataManager, isPublic: Boolean): Attachment? {
            var uploaded: Attachment? = null
            uploadWithSignedUrl(file, dataManager, isPublic, object : FileUploadListener {
                override fun onProgress(progress: Long) {}
                override fun onUploaded(attachment: Attachment) {
                    uploaded = attachment
                }
                override fun onError(e: Exception) {}
            })
            return uploaded
        }
    }
}
