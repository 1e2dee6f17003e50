/*
 * A dialog with a spinner that downloads a file while it is shown. show starts a background
 * thread. download fetches the URL with OkHttp, creates the target file and copies the body in 8
 * KB chunks, checking the cancelled flag between chunks. finish then posts the outcome to the main
 * thread. A user cancel sets the flag and reports cancellation at once. The worker stops at its
 * next check and deletes any partial file, and finish drops any report that arrives after the
 * cancel. Error codes are the HTTP status, ERROR_FILE, or 0 for other I/O failures.
 */
package dialogs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import co.valmera.app.R
import helpers.AudioFileUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads a video from [url] into the file [AudioFileUtils.getFile] names after [title], showing progress while it runs.
 * The callback hears the end on the main thread; [ERROR_FILE] (1001) means the file could not be written under that name.
 */
class VideoDownloader private constructor(
    context: Context,
    private val title: String,
    private val url: String,
    private val callback: DownloadCallback
) : AppCompatDialog(context) {

    interface DownloadCallback {
        fun onDownloadError(errorMsg: String?, errorCode: Int)
        fun onDownloadComplete(file: File)
        fun onDownloadCancelled()
    }

    companion object {
        const val ERROR_FILE = 1001

        /**
         * The constructor is private, so every instance comes from here. Creating one does nothing
         * until show is called.
         */
        fun create(context: Context, title: String, url: String, callback: DownloadCallback) =
            VideoDownloader(context, title, url, callback)
    }

    /**
     * Results are handed to the main looper, because the callback and dismiss must run on the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var cancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(TextView(context).apply { setText(R.string.downloading); setPadding(padding, 0, 0, 0) })
        })
        // Android calls this only on a cancel, not on a plain dismiss. The dismiss in finish
        // therefore never reports cancellation.
        setOnCancelListener {
            cancelled = true
            callback.onDownloadCancelled()
        }
    }

    override fun show() {
        super.show()
        Thread { download() }.start()
    }

    private fun download() {
        val file = AudioFileUtils.getFile(context, title)
        val failed = context.getString(R.string.download_failed)
        try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return finish { callback.onDownloadError(failed, response.code()) }
                val input = response.body()!!.byteStream()
                try {
                    // A cancel that lands here returns with nothing created and nothing reported,
                    // because the cancel listener has already told the callback.
                    if (cancelled) return
                    // createNewFile returns false when the file already exists, so an existing
                    // file is never overwritten. A null file, an existing file and an exception
                    // from createNewFile all become ERROR_FILE.
                    if (file == null || !file.createNewFile()) throw IOException("File exists")
                } catch (e: IOException) {
                    return finish { callback.onDownloadError(failed, ERROR_FILE) }
                }
                try {
                    file.outputStream().use { out ->
                        val buffer = ByteArray(8192)
                        // read returns -1 at the end of the body. The loop also stops early once
                        // cancelled.
                        var n = input.read(buffer)
                        while (n >= 0 && !cancelled) {
                            out.write(buffer, 0, n)
                            n = input.read(buffer)
                        }
                    }
                } catch (e: IOException) {
                    // The partial file is removed before the error is rethrown; the outer catch
                    // then reports it with code 0.
                    file.delete()
                    throw e
                }
                // A cancel during the copy leaves a partial file, so it is deleted and nothing is
                // reported.
                if (cancelled) {
                    file.delete()
                    return
                }
                finish { callback.onDownloadComplete(file) }
            }
        } catch (e: IOException) {
            // Connection failures and rethrown write failures both end here with error code 0.
            finish { callback.onDownloadError(failed, 0) }
        }
    }

    /**
     * The cancelled check runs again on the main thread, because a cancel may happen after the
     * post but before it runs. A cancelled download therefore never reports completion or an
     * error.
     */
    private fun finish(report: () -> Unit) {
        main.post {
            if (cancelled) return@post
            dismiss()
            report()
        }
    }
}
