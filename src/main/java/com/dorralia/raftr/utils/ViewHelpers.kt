package com.dorralia.raftr.utils

import android.app.Dialog
import android.content.res.Resources
import android.view.MotionEvent
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.widgets.ExoVideoHandler
import java.util.WeakHashMap
import kotlin.math.abs

/** This many dp in pixels. */
val Int.toPx: Float
    get() = this * Resources.getSystem().displayMetrics.density

/** Shows [percent] in a dialog made by ViewUtils.getCompressionProgressDialog. */
fun Dialog?.updateCompressionProgress(percent: Int) {
    val window = this?.window ?: return
    window.decorView.findViewWithTag<ProgressBar>(ViewUtils.COMPRESSION_PROGRESS)?.progress = percent
    window.decorView.findViewWithTag<TextView>(ViewUtils.COMPRESSION_TEXT)?.text = "$percent%"
}

@JvmName("updateCompressionProgressOf")
fun updateCompressionProgress(dialog: Dialog?, percent: Int) = dialog.updateCompressionProgress(percent)

private val itemTouchListeners = WeakHashMap<RecyclerView, RecyclerView.OnItemTouchListener>()

/**
 * The one touch listener of [this] horizontal list that keeps a scrolling parent from taking its
 * horizontal drags; the same instance each time for the same list.
 */
fun RecyclerView.getOnItemTouchListener(): RecyclerView.OnItemTouchListener =
    itemTouchListeners.getOrPut(this) {
        object : RecyclerView.SimpleOnItemTouchListener() {
            private var startX = 0f
            private var startY = 0f

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = e.x
                        startY = e.y
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = abs(e.x - startX)
                        val dy = abs(e.y - startY)
                        if (dy > dx) rv.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
                return false
            }
        }
    }

@JvmName("getOnItemTouchListenerOf")
fun getOnItemTouchListener(recyclerView: RecyclerView): RecyclerView.OnItemTouchListener =
    recyclerView.getOnItemTouchListener()

/** Starts [url] in [videoHandler]: HLS playlists as streams, anything else as a file. */
fun playVideo(videoHandler: ExoVideoHandler?, url: String?) {
    if (url?.substringBefore('?')?.endsWith(".m3u8") == true) videoHandler?.playHls(url)
    else videoHandler?.playUrl(url)
}
