package helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import co.valmera.app.R
import co.valmera.app.ui.common.leaderboard.LeaderBoardFragment
import java.io.File
import java.io.IOException

/** Shares a text, with a picture when there is one, on WhatsApp or through the apps the user picks. */
object WhatsAppShare {

    private const val WHATSAPP = "com.whatsapp"

    /** Through the chooser: the user picks the app. */
    fun shareImage(bitmap: Bitmap?, activity: Activity, text: String?) {
        activity.startActivity(Intent.createChooser(sendIntent(bitmap, activity, text), activity.getString(R.string.share)))
    }

    /** On WhatsApp; through the chooser when WhatsApp is not installed. */
    fun shareContent(activity: Activity, content: LeaderBoardFragment.ShareContent) {
        try {
            activity.startActivity(sendIntent(content.bitmap, activity, content.shareText).setPackage(WHATSAPP))
        } catch (e: ActivityNotFoundException) {
            shareImage(content.bitmap, activity, content.shareText)
        }
    }

    private fun sendIntent(bitmap: Bitmap?, activity: Activity, text: String?): Intent {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        bitmap?.let { imageUri(it, activity) }?.let {
            intent.setType("image/png").putExtra(Intent.EXTRA_STREAM, it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return intent
    }

    /** The picture saved in the app's cache and handed out through its file provider; null when it can't be saved. */
    private fun imageUri(bitmap: Bitmap, activity: Activity): Uri? = try {
        val file = File(File(activity.cacheDir, "shared").apply { mkdirs() }, "share.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
    } catch (e: IOException) {
        ActivityUtils.logException(e)
        null
    } catch (e: IllegalArgumentException) {
        ActivityUtils.logException(e)
        null
    }
}
