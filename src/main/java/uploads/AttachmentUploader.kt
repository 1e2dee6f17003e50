package uploads

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.utils.AppConstants
import data.DataManager
import helpers.S3Uploader
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * A progress dialog that uploads local files one by one: for each a signed URL is asked for, then
 * the file is put there ([S3Uploader]). It reports one [Attachment] per path, in order: uploaded
 * (with its url) or, when anything failed, the local file marked [Attachment.isUploaded] 2.
 * Cancel stops it and reports only the cancellation.
 */
class AttachmentUploader @JvmOverloads constructor(
    private val context: Context,
    private val paths: ArrayList<String>,
    private val dataManager: DataManager,
    private val callback: AttachmentUploadCallback,
    private val isPublic: Boolean = false
) {
    interface AttachmentUploadCallback {
        fun onUploadComplete(attachmentsArray: ArrayList<Attachment>)
        fun onUploadCancelled()
    }

    private var task: Disposable? = null

    fun show() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.uploading_files)
            .setMessage(context.getString(R.string.uploading_x_files, paths.size))
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                task?.dispose()
                callback.onUploadCancelled()
            }
            .show()
        task = Single.fromCallable { ArrayList(paths.map { upload(it) }) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { attachments ->
                dialog.dismiss()
                callback.onUploadComplete(attachments)
            }
    }

    private fun upload(path: String): Attachment {
        val file = File(path)
        val failed = Attachment(localPath = path, fileName = file.name, format = file.extension.lowercase(), isUploaded = AppConstants.UploadStatus.UPLOAD_FAILED.value)
        return S3Uploader.uploadWithSignedUrl(file, dataManager, isPublic)?.also { it.localPath = path } ?: failed
    }
}
