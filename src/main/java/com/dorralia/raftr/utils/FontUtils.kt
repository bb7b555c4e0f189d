package com.dorralia.raftr.utils

import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * Text styling helpers.
 */
object FontUtils {

    /** [html] with its markup (bold, links...) rendered. */
    @JvmStatic
    fun fromHtml(html: String?): Spanned = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
}
