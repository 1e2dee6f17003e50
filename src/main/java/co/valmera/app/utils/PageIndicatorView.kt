/*
 * Builds one oval dot per page of a ViewPager's adapter and colours the current page's dot with
 * the primary colour and the rest with the secondary text colour. setViewPager rebuilds the dots
 * and registers a page listener that recolours them on each page change.
 */
package co.valmera.app.utils

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R

/** A row of dots, one per page of a ViewPager; the current page's dot is highlighted. */
class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun setViewPager(pager: ViewPager?) {
        // Clears the old dots first; a null pager or adapter leaves the row empty.
        removeAllViews()
        val count = pager?.adapter?.count ?: return
        // Each dot is 8dp square, with 4dp of margin on each side.
        val size = (8 * resources.displayMetrics.density).toInt()
        repeat(count) {
            addView(View(context).apply {
                layoutParams = LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) }
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            })
        }
        // Highlights the pager's current page right away, before any page change occurs.
        select(pager.currentItem)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
    }

    private fun select(position: Int) {
        // Recolours every dot; a position outside the dot range leaves all of them in the
        // secondary colour. The cast holds because the only children are the dots added above.
        for (i in 0 until childCount) {
            (getChildAt(i).background as GradientDrawable).setColor(
                ContextCompat.getColor(context, if (i == position) R.color.colorPrimary else R.color.colorSecondaryText))
        }
    }
}
