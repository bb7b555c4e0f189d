/*
 * Renders one clickable recent-search entry: an optional 24dp icon, one line of markdown text, and
 * a divider beneath. Helpers taking the Content value pick the icon's Coil model, clip shape and
 * SVG tint, so one composable serves every content kind.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dorralia.raftr.R
import com.dorralia.raftr.composeutils.interFamily
import com.dorralia.raftr.utils.isSVG
import dev.jeziellago.compose.markdowntext.MarkdownText

@Composable
fun RecentSearchItem(
    text: String,
    image: String,
    content: Content,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {

    // The whole column, divider included, is the click target.
    Column(
        modifier = modifier.fillMaxWidth()
            .clickable(
                onClick = { onClick() }
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // A blank or whitespace-only image skips the icon, so the text starts at the row edge
            // with only its 10dp start padding.
            if (image.isNotBlank()) {
                // A null contentDescription marks the icon as decorative for accessibility; the
                // tint is applied only when isSVG reports an SVG, so raster images keep their
                // colors.
                AsyncImage(
                    model = getCoilModelForContent(image, content),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(getShapeForContent(content)),
                    colorFilter = if (image.isSVG()) getColorFilterForContent(content) else null
                )
            }

            // weight(1f) gives the text all width left after the icon, and maxLines = 1 keeps
            // every row one line tall.
            MarkdownText(
                markdown = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 8.dp),
                maxLines = 1,
                style = TextStyle(
                    color = colorResource(id = R.color.black),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = interFamily
                )
            )
        }

        // The divider follows every row, the last item's included.
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(id = R.color.background_grey)
        )
    }
}

@Preview(showBackground = true)
@Composable
fun RecentSearchItemPreview() {
    // The image value is non-blank, so the preview takes the icon branch.
    RecentSearchItem(
        text = "Alex Sample",
        image = "aaaaa",
        onClick = {},
        content = Content.User,
        modifier = Modifier
    )
}
