package com.dorralia.raftr.views

import androidx.core.widget.NestedScrollView

/**
 * Calls [onLoadMore] when a NestedScrollView is scrolled down to (near) the end of its content.
 */
abstract class EndlessNestedScrollViewScrollListener : NestedScrollView.OnScrollChangeListener {

    abstract fun onLoadMore()

    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val content = v.getChildAt(v.childCount - 1) ?: return
        val bottom = content.measuredHeight - v.measuredHeight
        if (scrollY > oldScrollY && scrollY >= bottom - THRESHOLD_PX) {
            onLoadMore()
        }
    }

    private companion object {
        const val THRESHOLD_PX = 100
    }
}
