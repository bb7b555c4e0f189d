// Stand-in for compose-markdown (dev.jeziellago.compose.markdowntext), which the registry doesn't
// serve. The markdown is rendered by Markwon into a TextView hosted in the composition.
package dev.jeziellago.compose.markdowntext

import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import io.noties.markwon.Markwon

/**
 * Shows [markdown] formatted, in [style]'s colour, size, weight and font, on at most [maxLines]
 * lines, the rest ellipsized.
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = TextStyle.Default
) {
    val context = LocalContext.current
    val markwon = remember(context) { Markwon.create(context) }
    val typeface = if (style.fontFamily != null || style.fontWeight != null) {
        LocalFontFamilyResolver.current
            .resolve(style.fontFamily, style.fontWeight ?: FontWeight.Normal)
            .value as? Typeface
    } else null
    AndroidView(
        factory = { TextView(it) },
        modifier = modifier,
        update = { textView ->
            if (style.color.isSpecified) textView.setTextColor(style.color.toArgb())
            if (style.fontSize.isSp) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize.value)
            if (typeface != null) textView.typeface = typeface
            textView.maxLines = maxLines
            textView.ellipsize = if (maxLines == Int.MAX_VALUE) null else TextUtils.TruncateAt.END
            markwon.setMarkdown(textView, markdown)
        }
    )
}
