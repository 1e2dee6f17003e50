package helpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale

/** Small Android helpers shared by screens. */
object ActivityUtils {

    /** Reports a caught exception (no crash-reporting service is wired in: Logcat only). */
    @JvmStatic
    fun logException(e: Throwable) {
        Log.e("ActivityUtils", e.message ?: e.javaClass.name, e)
    }

    /** A file that can be uploaded: a regular file with content. */
    @JvmStatic
    fun isValidFile(file: File): Boolean = file.isFile && file.length() > 0

    fun getDrawableCompat(@DrawableRes resId: Int, context: Context): Drawable? =
        ContextCompat.getDrawable(context, resId)

    /** Opens [url] in a browser; nothing happens when it is empty or no app can open it. */
    fun openUrl(context: Context, url: String?) {
        if (url.isNullOrBlank()) return
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logException(e)
        }
    }

    /** Files from 1 KB to 40 MB may be uploaded. */
    @JvmStatic
    fun isFileSizeValid(file: File): Boolean = file.length() in 1024L..40L * 1024 * 1024

    /** Bytes of the device's internal storage. */
    fun getTotalStorage(): Long = StatFs(Environment.getDataDirectory().path).totalBytes

    /** A size in bytes as text, e.g. "1.5 GB". */
    fun formatSize(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", size, units[unit])
    }

    /** Opens the dialler with [number]; nothing happens when it is empty or no app can dial. */
    fun dialNumber(context: Context, number: String?) {
        if (number.isNullOrBlank()) return
        try {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        } catch (e: ActivityNotFoundException) {
            logException(e)
        }
    }

    // A blocking progress dialog (study material): one at a time

    private var progressDialog: androidx.appcompat.app.AlertDialog? = null

    fun showProgressDialog(context: Context, message: String?, title: String?) {
        hideProgressDialog()
        progressDialog = androidx.appcompat.app.AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setCancelable(false).show()
    }

    fun hideProgressDialog() {
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        progressDialog = null
    }
}
