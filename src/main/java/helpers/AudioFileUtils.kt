package helpers

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.IOException

/** Files for recordings, saved images and videos, in the app's own storage. */
object AudioFileUtils {

    /** A new empty .m4a file for a voice memo, or null when none can be made. */
    fun createAudioFile(context: Context): File? = try {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "voice_memos").apply { mkdirs() }
        File.createTempFile("memo_", ".m4a", dir)
    } catch (e: IOException) {
        ActivityUtils.logException(e)
        null
    }

    /** The video file saved under [name] in the app's own movies folder (it may not exist yet). */
    fun getFile(context: Context, name: String): File? {
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "videos").apply { mkdirs() }
        return File(dir, "$name.mp4")
    }

    /** Writes [bitmap] as a PNG named after [name] into the app's own pictures folder (no storage permission needed). */
    @Throws(IOException::class)
    fun saveImage(bitmap: Bitmap?, context: Context, name: String) {
        if (bitmap == null) throw IOException("No image to save")
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir, "saved").apply { mkdirs() }
        File(dir, name + "_" + System.currentTimeMillis() + ".png").outputStream().use {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("Could not write the image")
        }
    }
}
