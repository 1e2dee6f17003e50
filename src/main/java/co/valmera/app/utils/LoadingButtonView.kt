/*
 * Lays out a spinner, an icon and a white label in a centred, clickable row. setLoadingState
 * switches between the spinner and the icon and sets the label text. The three-argument form sets
 * the icon first, so the visibility check sees the new drawable.
 */
package co.valmera.app.utils

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes

/** A button showing an icon and a label, or a spinner and a label while its action runs. */
class LoadingButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * 20dp in pixels, e.g. 40px at density 2. It sizes both the spinner and the icon squares, and
     * half of it is the label's left padding.
     */
    private val size = (resources.displayMetrics.density * 20).toInt()
    private val progress = ProgressBar(context).apply { visibility = GONE }
    private val icon = ImageView(context)
    private val label = TextView(context).apply { setTextColor(Color.WHITE); setPadding(size / 2, 0, 0, 0) }

    init {
        gravity = Gravity.CENTER
        isClickable = true
        // The order of children is spinner, icon, then label; only one of the first two shows at a
        // time.
        addView(progress, LayoutParams(size, size))
        addView(icon, LayoutParams(size, size))
        addView(label)
    }

    fun setLoadingState(isLoading: Boolean, text: String) {
        progress.visibility = if (isLoading) VISIBLE else GONE
        // The icon is hidden while loading and also whenever no drawable has been set.
        icon.visibility = if (isLoading || icon.drawable == null) GONE else VISIBLE
        label.text = text
    }

    fun setLoadingState(isLoading: Boolean, text: String, @DrawableRes iconRes: Int) {
        // The image is set before delegating so that the drawable null check sees it.
        icon.setImageResource(iconRes)
        setLoadingState(isLoading, text)
    }
}
