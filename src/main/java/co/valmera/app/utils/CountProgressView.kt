/*
 * Stacks a horizontal progress bar that fills the view with a centred text label on top. The
 * setters only forward to those two children, so progress is measured against the ring's max,
 * which is 100 unless setMax changes it.
 */
package co.valmera.app.utils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A progress ring with a count label in its centre. */
class CountProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * With max 100, progress acts as a percentage by default.
     */
    private val ring = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val label = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        addView(ring, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * Truncates toward zero, so 42.9 becomes 42.
     */
    fun setProgress(progress: Float) = setProgress(progress.toInt())

    fun setProgress(progress: Int) {
        // ProgressBar clamps values outside 0..max.
        ring.progress = progress
    }

    fun setMax(max: Int) {
        ring.max = max
    }

    fun setText(text: String) {
        label.text = text
    }
}
