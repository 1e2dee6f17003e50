/*
 * Inflates a layout into a focusable, wrap-content popup and reports taps on its views to a
 * listener. At construction every leaf view with an id gets a click handler that reports that id
 * and then dismisses the window. Any dismissal, including the one after a tap, reports onDismiss.
 */
package popup

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.LayoutRes

/** The live player's options popup: shows [layout] by [anchor]; a tap on one of its views reports that view's id. */
class StatsPopupWindow(@LayoutRes layout: Int, private val anchor: View, private val listener: PopupItemListener) {

    interface PopupItemListener {
        fun onItemClick(id: Int)
        fun onDismiss()
    }

    private val content: View = LayoutInflater.from(anchor.context).inflate(layout, null, false)
    private val window = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

    init {
        clickables(content).forEach { view -> view.setOnClickListener { listener.onItemClick(it.id); window.dismiss() } }
        window.setOnDismissListener { listener.onDismiss() }
    }

    /**
     * Walks the tree depth-first. Groups are never made clickable themselves, only their
     * descendants, and leaves without an id are skipped.
     */
    private fun clickables(view: View): List<View> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { clickables(view.getChildAt(it)) }
        else if (view.id != View.NO_ID) listOf(view) else emptyList()

    fun show(x: Float, y: Float) {
        window.showAtLocation(anchor, Gravity.TOP or Gravity.START, x.toInt(), y.toInt())
    }
}
