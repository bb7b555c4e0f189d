/*
 * Decides how an image url reaches an ImageView. A null or empty url clears the view. SVG and GIF
 * urls go to Glide unchanged. Any other url is wrapped by SharpUtils into a resize-CDN address
 * whose size comes from dimension resources. The extension checks ignore the query string and
 * letter case. A separate helper pads a ViewPager or ViewPager2 so that its neighbouring pages
 * peek in at the sides, with a 16dp margin.
 */
package com.dorralia.raftr.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.dorralia.raftr.api.entities.body.SharpEditResize
import com.dorralia.raftr.api.entities.body.SharpEdits
import java.util.Locale

private fun String?.extensionIs(vararg extensions: String): Boolean {
    // The query is cut off before the extension is compared, so "Photo.SVG?v=2" becomes
    // "photo.svg" and matches "svg". A null receiver is never a match.
    val path = this?.substringBefore('?')?.lowercase(Locale.ROOT) ?: return false
    return extensions.any { path.endsWith(".$it") }
}

/**
 * The function and the property getter below would both compile to isSVG(String) in this file's
 * class, so each one is given its own JVM name.
 */
@JvmName("isSVGUrl")
fun String?.isSVG(): Boolean = extensionIs("svg")

@get:JvmName("isSVGProperty")
val String?.isSVG: Boolean
    get() = isSVG()

fun isSVG(url: String?): Boolean = url.isSVG()

fun String?.isGif(): Boolean = extensionIs("gif")

/**
 * Loads [url] into [imageView] through the resize CDN, at the size of the dimension
 * [dimensResourceId] (square). SVGs and GIFs are loaded as they are.
 */
fun loadUsingSharp(url: String?, imageView: ImageView, dimensResourceId: Int, loggingContext: Context?) =
    loadUsingSharp(url, imageView, dimensResourceId, dimensResourceId, loggingContext)

/** The same, called on the url. */
@JvmName("loadUsingSharpOnUrl")
fun String?.loadUsingSharp(imageView: ImageView, dimensResourceId: Int, loggingContext: Context?) =
    loadUsingSharp(this, imageView, dimensResourceId, dimensResourceId, loggingContext)

/** Same as above with its own width and height dimensions. */
fun loadUsingSharp(url: String?, imageView: ImageView, widthResourceId: Int, heightResourceId: Int, loggingContext: Context?) {
    // A given loggingContext wins for resources and Glide, and the view's own context is used
    // otherwise.
    val context = loggingContext ?: imageView.context
    if (url.isNullOrEmpty()) {
        // Clears whatever the view showed before, so an empty url leaves it blank.
        imageView.setImageDrawable(null)
        return
    }
    // Only urls that are neither SVG nor GIF are resized, and the width and height are converted
    // to whole pixels.
    val source = if (url.isSVG() || url.isGif()) url else {
        val resources = context.resources
        SharpUtils.getSharpUrl(
            url, SharpEdits(resize = SharpEditResize(
                width = resources.getDimensionPixelSize(widthResourceId),
                height = resources.getDimensionPixelSize(heightResourceId)
            ))
        )
    }
    Glide.with(context).load(source).into(imageView)
}

/** Lets the pages beside the current one show at the edges of [pager]. */
fun Context.setMultiplePagePager(pager: View) {
    // 16dp in pixels, truncated; at density 2.75 this gives 44 px, so the side padding is 88 px.
    val margin = (16 * resources.displayMetrics.density).toInt()
    when (pager) {
        is ViewPager -> {
            pager.clipToPadding = false
            // Turning off clipToPadding lets the side padding show slices of the previous and next
            // pages.
            pager.setPadding(margin * 2, 0, margin * 2, 0)
            pager.pageMargin = margin
        }
        is ViewPager2 -> {
            // A ViewPager2 draws its pages in its first child, so the padding goes there; if that
            // child is not a ViewGroup, only clipChildren and the page limit are set.
            val inner = pager.getChildAt(0) as? ViewGroup
            inner?.clipToPadding = false
            pager.clipChildren = false
            // Keeps the adjacent pages created, so they exist to be seen in the padding.
            pager.offscreenPageLimit = 1
            inner?.setPadding(margin * 2, 0, margin * 2, 0)
        }
    }
}

/**
 * Lets Java callers pass the context as an argument instead of using the receiver form.
 */
@JvmName("setMultiplePagePagerFor")
fun setMultiplePagePager(context: Context, pager: View) = context.setMultiplePagePager(pager)
