/*
 * Draws a divider under each adapter row except the last. getItemOffsets reserves the gap below a
 * row and onDraw paints into that gap; both skip the same positions, so space and line stay
 * aligned.
 */
package com.dorralia.raftr.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a line of [dividerColor], [dividerThickness] dp high, under every row but the last.
 */
class CommentsItemDecorator(
    ownerContext: Context?,
    dividerColor: Int,
    dividerThickness: Float
) : RecyclerView.ItemDecoration() {

    /**
     * Converts dp to pixels, assuming density 1 without a context: 1.5 dp at density 2 gives 3 px.
     * toInt truncates, so 0.4 dp at density 2 gives 0 px.
     */
    private val thickness = (dividerThickness * (ownerContext?.resources?.displayMetrics?.density ?: 1f)).toInt()
    private val paint = Paint().apply { color = dividerColor; style = Paint.Style.FILL }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) outRect.bottom = thickness
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) continue
            // Starting below the bottom margin puts the line inside the offset that getItemOffsets
            // reserved.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            canvas.drawRect(
                parent.paddingLeft.toFloat(), top.toFloat(),
                (parent.width - parent.paddingRight).toFloat(), (top + thickness).toFloat(), paint
            )
        }
    }
}
