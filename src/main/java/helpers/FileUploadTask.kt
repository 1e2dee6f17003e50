package helpers

import android.os.Handler
import android.os.Looper
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.FileUtils
import data.DataManager
import listeners.FileUploadListener
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Uploads one file off the main thread: asks for a signed URL, then puts the file there
 * ([S3Uploader]). The listener hears the outcome on the main thread; nothing after [cancel].
 */
class FileUploadTask(private val file: File, private val dataManager: DataManager) {

    private var listener: FileUploadListener? = null
    private var future: Future<*>? = null
    @Volatile
    private var cancelled = false
    private val main = Handler(Looper.getMainLooper())

    fun setUploadListener(listener: FileUploadListener) {
        this.listener = listener
    }

    fun execute() {
        future = EXECUTOR.submit {
            try {
                if (!file.isFile) throw IOException("No such file: ${file.path}")
                val type = FileUtils.getFileType(file)
                val response = dataManager.requestSignedUrls(dataManager.getAccessToken(), CommonUtils.createUploadParams(type, 1, false)).execute()
                val signed = response.body()?.data?.firstOrNull()?.takeIf { response.code() == 200 }
                val url = signed?.uploadSignedUrl ?: throw IOException("No upload URL")
                S3Uploader(file, url, signed.key ?: "", type, dataManager).apply {
                    setUploadListener(object : FileUploadListener {
                        override fun onProgress(progress: Long) = post { it.onProgress(progress) }
                        override fun onUploaded(attachment: Attachment) = post { it.onUploaded(attachment) }
                        override fun onError(e: Exception) = post { it.onError(e) }
                    })
                }.upload()
            } catch (e: Exception) {
                post { it.onError(e) }
            }
        }
    }

    fun cancel(mayInterrupt: Boolean) {
        cancelled = true
        future?.cancel(mayInterrupt)
    }

    private fun post(action: (FileUploadListener) -> Unit) {
        main.post { if (!cancelled) listener?.let(action) }
    }

    companion object {
        private val EXECUTOR = Executors.newCachedThreadPool()
    }
}
