package listeners

import co.valmera.app.data.model.notices.history.Attachment

/** The progress and outcome of one file upload. */
interface FileUploadListener {
    fun onProgress(progress: Long)
    fun onUploaded(attachment: Attachment)
    fun onError(e: Exception)
}
