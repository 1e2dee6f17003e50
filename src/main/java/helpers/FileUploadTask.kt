package helpers

import android.os.Handler
import android.os.Looper
import co.valmera.app.data.model.notices.history.Attachment
import data.DataManager
import listeners.FileUploadListener
import java.io.File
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
            S3Uploader.uploadWithSignedUrl(file, dataManager, false, object : FileUploadListener {
                override fun onProgress(progress: Long) = post { it.onProgress(progress) }
                override fun onUploaded(attachment: Attachment) = post { it.onUploaded(attachment) }
                override fun onError(e: Exception) = post { it.onError(e) }
            })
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
