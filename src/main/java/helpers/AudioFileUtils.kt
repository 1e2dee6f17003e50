package helpers

import android.content.Context
import java.io.File
import java.io.IOException

/** Files for recordings, in the app's own storage. */
object AudioFileUtils {

    /** A new empty .m4a file for a voice memo, or null when none can be made. */
    fun createAudioFile(context: Context): File? = try {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "voice_memos").apply { mkdirs() }
        File.createTempFile("memo_", ".m4a", dir)
    } catch (e: IOException) {
        ActivityUtils.logException(e)
        null
    }
}
