package co.valmera.app.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The moving text watermark over videos. The drawer sets [watermarkText] and [showStatus] for the
 * whole app; every instance shows the text while [showStatus] is on.
 */
class RevolveTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        text = if (showStatus) watermarkText else ""
    }

    companion object {
        @JvmStatic
        var watermarkText: String = ""

        @JvmStatic
        var showStatus: Boolean = false
    }
}
