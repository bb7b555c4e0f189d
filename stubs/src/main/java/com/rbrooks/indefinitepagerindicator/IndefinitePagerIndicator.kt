// Stand-in for IndefinitePagerIndicator (com.rbrooks.indefinitepagerindicator), which the
// registry doesn't serve.
package com.rbrooks.indefinitepagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.min

/**
 * A row of dots for the pages of a [ViewPager2], the current page's dot larger and darker. With
 * more than [MAX_DOTS] pages the row shows a window around the current page, its edge dots smaller
 * where more pages lie beyond.
 */
class IndefinitePagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Sizes and colours are fixed. Unlike the library, this view reads none of its XML attributes
     * for dot count, radii or colours.
     */
    private val density = resources.displayMetrics.density
    private val dotRadius = 3 * density
    private val selectedDotRadius = 4 * density
    private val edgeDotRadius = 2 * density
    private val dotSpacing = 12 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var viewPager: ViewPager2? = null
    /**
     * Redraws only when a page is selected, so the dots jump. The library also tracks scrolling
     * and slides them.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            invalidate()
        }
    }

    fun attachToViewPager2(viewPager2: ViewPager2) {
        viewPager?.unregisterOnPageChangeCallback(pageChangeCallback)
        viewPager = viewPager2
        viewPager2.registerOnPageChangeCallback(pageChangeCallback)
        requestLayout()
        invalidate()
    }

    private fun pageCount(): Int = viewPager?.adapter?.itemCount ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dots = min(pageCount(), MAX_DOTS)
        val width = (dots * dotSpacing).toInt() + paddingLeft + paddingRight
        val height = (2 * selectedDotRadius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = pageCount()
        if (count == 0) return
        val dots = min(count, MAX_DOTS)
        val current = viewPager?.currentItem?.coerceIn(0, count - 1) ?: 0
        val first = (current - MAX_DOTS / 2).coerceIn(0, count - dots)
        val contentWidth = width - paddingLeft - paddingRight
        val startX = paddingLeft + (contentWidth - dots * dotSpacing) / 2 + dotSpacing / 2
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until dots) {
            val page = first + i
            val moreBeyond = (i == 0 && page > 0) || (i == dots - 1 && page < count - 1)
            val radius = when {
                page == current -> selectedDotRadius
                moreBeyond -> edgeDotRadius
                else -> dotRadius
            }
            paint.color = if (page == current) SELECTED_COLOR else DOT_COLOR
            canvas.drawCircle(startX + i * dotSpacing, y, radius, paint)
        }
    }

    private companion object {
        const val MAX_DOTS = 5
        const val SELECTED_COLOR = Color.DKGRAY
        const val DOT_COLOR = Color.LTGRAY
    }
}
