/*
 * Draws DOTS equal circles across the view's width. Dots up to the current index use the lit paint
 * and the rest use the unlit paint. setCurrentProgressDot stores a clamped index and asks for a
 * redraw.
 */
package co.valmera.app.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A row of dots lit up to [currentProgressDot] (-1: none), e.g. a microphone level meter. */
class ProgressDotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var currentDot = -1

    private val lit = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF34C176.toInt() }
    private val unlit = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF5F6B7A.toInt() }

    fun setCurrentProgressDot(index: Int) {
        // Clamping keeps -1 (nothing lit) as the floor and DOTS - 1 as the ceiling. So 15 lights
        // all ten dots and -4 lights none.
        currentDot = index.coerceIn(-1, DOTS - 1)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val step = width / DOTS.toFloat()
        // Each dot gets a cell step pixels wide, and the radius is a third of the smaller of cell
        // and height. For example, a 300 by 40 view gives step 30 and radius 10.
        val radius = minOf(step, height.toFloat()) / 3
        for (i in 0 until DOTS) {
            canvas.drawCircle(step * i + step / 2, height / 2f, radius, if (i <= currentDot) lit else unlit)
        }
    }

    private companion object {
        const val DOTS = 10
    }
}
