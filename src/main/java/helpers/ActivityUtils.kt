package helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** Small Android helpers shared by screens. */
object ActivityUtils {

    /** Reports a caught exception (no crash-reporting service is wired in: Logcat only). */
    @JvmStatic
    fun logException(e: Throwable) {
        Log.e("ActivityUtils", e.message ?: e.javaClass.name, e)
    }

    fun getDrawableCompat(@DrawableRes resId: Int, context: Context): Drawable? =
        ContextCompat.getDrawable(context, resId)
}
