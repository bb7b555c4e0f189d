/*
 * Parses the HTML once for each distinct html value and shows the styled text in a platform
 * TextView hosted by AndroidView; the view is created once, and updates only reset its text.
 */
package com.dorralia.raftr.composeutils

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat

@Composable
fun HtmlText(
    html: String,
    modifier: Modifier = Modifier
) {
    val htmlDescription =
        remember(html) { HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT) }
    AndroidView(
        factory = {
            TextView(it).apply {
                // LinkMovementMethod makes the link spans in the parsed text clickable.
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        modifier = modifier,
        update = {
            it.text = htmlDescription
        }
    )
}
