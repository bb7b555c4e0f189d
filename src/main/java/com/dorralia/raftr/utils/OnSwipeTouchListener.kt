/*
 * Turns raw touches into right-swipe callbacks. onTouch hands every event to a GestureDetector,
 * and its fling handler calls onSwipeRight when the motion is mostly horizontal, rightward and
 * fast enough. Subclasses override onSwipeRight, and the base version does nothing.
 */
package com.dorralia.raftr.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Touch listener that reports a fling to the right; override onSwipeRight to handle it.
 */
open class OnSwipeTouchListener(context: Context?) : View.OnTouchListener {

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event keeps the rest of the gesture coming, because this result is
        // what onTouch returns.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val start = e1 ?: return false
            val dx = e2.x - start.x
            val dy = e2.y - start.y
            // For example, dx 150, dy 40 and velocityX 300 passes. Leftward dx -150, or dy 200,
            // fails. Distances are in pixels.
            if (abs(dx) <= abs(dy) || dx < SWIPE_DISTANCE || abs(velocityX) < SWIPE_VELOCITY) return false
            onSwipeRight()
            return true
        }
    })

    override fun onTouch(v: View?, event: MotionEvent): Boolean = detector.onTouchEvent(event)

    open fun onSwipeRight() {}

    private companion object {
        const val SWIPE_DISTANCE = 100
        const val SWIPE_VELOCITY = 100
    }
}
