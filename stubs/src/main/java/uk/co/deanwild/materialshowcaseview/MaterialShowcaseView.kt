// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), which the registry
// doesn't serve.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.hypot

/**
 * An overlay over the whole window: a mask with a circular or rectangular hole around the target
 * view, and the tooltip's view below the target (above it when there is no room below). The
 * overlay takes the touches meant for what it covers; the tooltip's own buttons call [hide].
 */
class MaterialShowcaseView(context: Context) : FrameLayout(context) {
    private var target: View? = null
    private var circleShape = true
    private var maskColour = DEFAULT_MASK_COLOUR
    private var tooltipView: View? = null

    private val margin = (16 * resources.displayMetrics.density).toInt()
    private val targetRect = Rect()
    private val hole = Path()

    init {
        setWillNotDraw(false)
        isClickable = true
    }

    /** Adds the overlay to [activity]'s window; does nothing while it is already shown. */
    fun show(activity: Activity) {
        // The overlay appears at once, whereas the library by default fades it in and can delay
        // it.
        if (parent != null) return
        (activity.window.decorView as ViewGroup).addView(
            this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * Removes the overlay at once, with none of the library's fade-out.
     */
    fun hide() {
        (parent as? ViewGroup)?.removeView(this)
    }

    private fun setTooltip(tooltip: ShowcaseTooltip) {
        tooltipView?.let { removeView(it) }
        val view = tooltip.contentView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        // The tooltip view is placed bare beside the target, without the bubble and arrow the
        // library draws around it.
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = margin
            rightMargin = margin
        })
        tooltipView = view
    }

    private fun findTargetRect(): Boolean {
        val view = target ?: return false
        if (!view.isAttachedToWindow) return false
        val targetLocation = IntArray(2).also { view.getLocationInWindow(it) }
        val ownLocation = IntArray(2).also { getLocationInWindow(it) }
        val left = targetLocation[0] - ownLocation[0]
        val top = targetLocation[1] - ownLocation[1]
        targetRect.set(left, top, left + view.width, top + view.height)
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val tip = tooltipView ?: return
        val w = tip.measuredWidth
        val h = tip.measuredHeight
        val width = right - left
        val height = bottom - top
        val x: Int
        val y: Int
        if (findTargetRect()) {
            x = (targetRect.centerX() - w / 2).coerceIn(margin, maxOf(margin, width - w - margin))
            y = if (targetRect.bottom + margin + h <= height) targetRect.bottom + margin
            else maxOf(0, targetRect.top - margin - h)
        } else {
            x = (width - w) / 2
            y = (height - h) / 2
        }
        tip.layout(x, y, x + w, y + h)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        if (findTargetRect()) {
            hole.reset()
            if (circleShape) {
                val radius = hypot(targetRect.width().toFloat(), targetRect.height().toFloat()) / 2
                hole.addCircle(targetRect.exactCenterX(), targetRect.exactCenterY(), radius, Path.Direction.CW)
            } else {
                hole.addRect(
                    targetRect.left.toFloat(), targetRect.top.toFloat(),
                    targetRect.right.toFloat(), targetRect.bottom.toFloat(), Path.Direction.CW
                )
            }
            canvas.clipOutPath(hole)
        }
        canvas.drawColor(maskColour)
        canvas.restore()
    }

    /** Holds one showcase view: every [build] returns that same view, so its tooltip can hide it. */
    class Builder(activity: Activity) {
        private val showcaseView = MaterialShowcaseView(activity)

        fun withCircleShape(): Builder = apply { showcaseView.circleShape = true }

        fun withRectangleShape(): Builder = apply { showcaseView.circleShape = false }

        fun setMaskColour(maskColour: Int): Builder = apply { showcaseView.maskColour = maskColour }

        fun setTarget(target: View?): Builder = apply { showcaseView.target = target }

        fun setToolTip(tooltip: ShowcaseTooltip): Builder = apply { showcaseView.setTooltip(tooltip) }

        fun build(): MaterialShowcaseView = showcaseView
    }

    private companion object {
        const val DEFAULT_MASK_COLOUR = 0x99000000.toInt()
    }
}
