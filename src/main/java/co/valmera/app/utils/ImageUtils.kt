package co.valmera.app.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide

/** Image loading (Glide) and colours given as server hex strings. */
object ImageUtils {

    /** A deeplink kept for a screen that opens later (the student's chat categories). */
    private var pendingDeeplink: DeeplinkModel? = null

    fun setPendingDeeplink(model: DeeplinkModel?) {
        pendingDeeplink = model
    }

    fun getPendingDeeplink(): DeeplinkModel? = pendingDeeplink

    fun loadImage(view: ImageView, url: String?, @DrawableRes placeholder: Int) {
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
    }

    /** A user's picture; [name] describes it. */
    fun loadProfileImage(view: ImageView, url: String?, name: String?) {
        view.contentDescription = name
        Glide.with(view).load(url).into(view)
    }

    /** Loads [url]; until it loads, or when it fails, a circle shows the first letter of [name]. */
    @JvmStatic
    fun loadImage(view: ImageView, url: String?, name: String?) {
        val initial = InitialDrawable(name?.trim()?.firstOrNull()?.uppercase() ?: "")
        Glide.with(view).load(url).placeholder(initial).error(initial).into(view)
    }

    /** Loads [url] as it is (the store test result's emblem). */
    fun loadImage(view: ImageView, url: String?) {
        Glide.with(view).load(url).into(view)
    }

    /** Loads the local file at [path] (a picked photo). */
    fun loadImageFromPath(view: ImageView, path: String?) {
        Glide.with(view).load(path?.let { java.io.File(it) }).into(view)
    }

    /** Tints [drawable] (its own copy, so views sharing the resource keep theirs). */
    @JvmStatic
    fun setDrawableColor(drawable: Drawable?, @ColorInt color: Int) {
        drawable?.mutate()?.let { DrawableCompat.setTint(it, color) }
    }

    @ColorInt
    fun getColor(context: Context, @ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

    fun setBackgroundColor(view: View, color: String?, defaultColor: String) {
        view.setBackgroundColor(parseColor(color) ?: Color.parseColor(defaultColor))
    }

    fun setTextColor(view: TextView, color: String?, @ColorInt defaultColor: Int) {
        view.setTextColor(parseColor(color) ?: defaultColor)
    }

    /** Tints [drawable] with [color] (or [defaultColor]) and makes it the view's background. */
    fun setBackgroundTint(drawable: Drawable?, view: View, color: String?, @ColorInt defaultColor: Int) {
        val tinted = DrawableCompat.wrap(drawable?.mutate() ?: return).mutate()
        DrawableCompat.setTintList(tinted, ColorStateList.valueOf(parseColor(color) ?: defaultColor))
        view.background = tinted
    }

    // The homework screen: status badge, coloured dates, clipped texts

    /** Sets the text colour and the tint of the view's compound drawables (hex colours). */
    fun setTextViewColors(view: TextView, textColor: String, tintColor: String) {
        view.setTextColor(Color.parseColor(textColor))
        view.compoundDrawables.forEach { it?.let { d -> setDrawableColor(d, Color.parseColor(tintColor)) } }
    }

    /** True when the text runs past the view's maxLines (its layout ellipsises a line). */
    fun isTextTruncated(view: TextView): Boolean {
        val layout = view.layout ?: return view.lineCount > view.maxLines
        return (0 until layout.lineCount).any { layout.getEllipsisCount(it) > 0 } || layout.lineCount > view.maxLines
    }

    /** "#RRGGBB", "#AARRGGBB" or the same without '#'; null when absent or malformed. */
    private fun parseColor(color: String?): Int? {
        if (color.isNullOrBlank()) return null
        return try {
            Color.parseColor(if (color.startsWith("#")) color else "#$color")
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** A filled circle with a letter in its middle. */
    private class InitialDrawable(private val letter: String) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E5AA8") }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

        override fun draw(canvas: Canvas) {
            val r = minOf(bounds.width(), bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, circle)
            text.textSize = r
            canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (text.descent() + text.ascent()) / 2, text)
        }

        override fun setAlpha(alpha: Int) {
            circle.alpha = alpha
            text.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circle.colorFilter = colorFilter
            text.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Drawable")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    // Live class
    fun convertDpToPixel(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

    fun dpToPx(dp: Float): Int = (dp * android.content.res.Resources.getSystem().displayMetrics.density).toInt()
}
