// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase:fancyshowcaseview, not served here): a step shows its
// custom layout over the activity (no focus animation or cut-out is drawn), remembers a showOnce id in the
// library's preferences, and a queue shows its steps one after the other.
package me.toptas.fancyshowcase

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import me.toptas.fancyshowcase.listener.DismissListener
import me.toptas.fancyshowcase.listener.OnCompleteListener
import me.toptas.fancyshowcase.listener.OnViewInflateListener

enum class FocusShape { CIRCLE, ROUNDED_RECTANGLE }

class FancyShowCaseView private constructor(
    private val activity: Activity,
    private val showOnceId: String?,
    private val layoutRes: Int,
    private val inflateListener: OnViewInflateListener?,
    private val dismissListener: DismissListener?,
    private val closeOnTouch: Boolean
) {
    internal var onHidden: (() -> Unit)? = null
    private var overlay: FrameLayout? = null

    private val prefs get() = activity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE)

    fun isShownBefore(): Boolean = showOnceId != null && prefs.getBoolean(showOnceId, false)

    fun show() {
        if (isShownBefore()) {
            dismissListener?.onSkipped(showOnceId)
            onHidden?.invoke()
            return
        }
        showOnceId?.let { prefs.edit().putBoolean(it, true).apply() }
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        overlay = FrameLayout(activity).also { frame ->
            if (layoutRes != 0) {
                val view = LayoutInflater.from(activity).inflate(layoutRes, frame, true)
                inflateListener?.onViewInflated(view)
            }
            if (closeOnTouch) frame.setOnClickListener { hide() }
            root.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun hide() {
        val frame = overlay ?: return
        overlay = null
        (frame.parent as? ViewGroup)?.removeView(frame)
        dismissListener?.onDismiss(showOnceId)
        onHidden?.invoke()
    }

    class Builder(private val activity: Activity) {
        private var showOnceId: String? = null
        private var layoutRes = 0
        private var inflateListener: OnViewInflateListener? = null
        private var dismissListener: DismissListener? = null
        private var closeOnTouch = true

        fun showOnce(id: String?) = apply { showOnceId = id }
        fun customView(layout: Int, listener: OnViewInflateListener?) = apply { layoutRes = layout; inflateListener = listener }
        fun focusOn(view: View) = this
        fun dismissListener(listener: DismissListener?) = apply { dismissListener = listener }
        fun focusShape(shape: FocusShape) = this
        fun focusBorderColor(color: Int) = this
        fun focusBorderSize(size: Int) = this
        fun closeOnTouch(close: Boolean) = apply { closeOnTouch = close }
        /**
         * This is ignored here. In FancyShowCaseView it lets taps reach the focused view through
         * the overlay, whereas here an overlay built with closeOnTouch takes every tap that its
         * inflated layout does not handle, and only hides.
         */
        fun enableTouchOnFocusedView(enable: Boolean) = this
        fun enableAutoTextPosition() = this
        fun disableFocusAnimation() = this
        fun fitSystemWindows(fit: Boolean) = this
        fun build() = FancyShowCaseView(activity, showOnceId, layoutRes, inflateListener, dismissListener, closeOnTouch)
    }

    companion object {
        private const val PREF_NAME = "PrefShowCaseView"
    }
}

class FancyShowCaseQueue {
    private val queue = ArrayList<FancyShowCaseView>()
    var completeListener: OnCompleteListener? = null
    var current: FancyShowCaseView? = null
        private set

    fun current(): FancyShowCaseView? = current

    fun add(showCaseView: FancyShowCaseView) = apply { queue.add(showCaseView) }

    fun show() {
        if (queue.isEmpty()) {
            current = null
            completeListener?.onComplete()
            return
        }
        val next = queue.removeAt(0)
        current = next
        next.onHidden = { show() }
        next.show()
    }

    fun cancel(hideCurrent: Boolean = true) {
        queue.clear()
        val showing = current
        current = null
        showing?.onHidden = null
        if (hideCurrent) showing?.hide()
    }
}
