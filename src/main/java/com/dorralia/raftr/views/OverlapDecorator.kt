package com.dorralia.raftr.views

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Pulls every item but the first over its predecessor by a third of its width, like stacked avatars. */
class OverlapDecorator : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            val width = view.layoutParams?.width?.takeIf { it > 0 } ?: view.measuredWidth
            outRect.left = -width / 3
        }
    }
}
