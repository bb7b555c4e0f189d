/*
 * Renders one tappable row of a recent-searches list: an optional 24dp icon, one line of markdown
 * text, a forward chevron, and a divider below. The icon's Coil model, clip shape and tint (SVG
 * only) each come from a helper keyed on the Content value, so one row layout serves every result
 * kind.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.Image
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
import androidx.compose.ui.res.painterResource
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
import kotlin.text.isBlank

@Composable
fun SearchResultItem(
    text: String,
    image: String,
    content: Content,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The click handler sits on the whole Column, so taps on the padding and the divider also fire
    // onClick.
    Column (
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick=onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row (
            modifier = Modifier
                .padding(vertical=12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // An empty or whitespace-only image string skips the icon. The text then starts at the
            // row's left edge, offset only by its own 10dp start padding.
            if (!image.isBlank()) {
                AsyncImage(
                    model = getCoilModelForContent(image, content),
                    contentDescription = null,
                    modifier=Modifier
                        .size(24.dp)
                        .clip(getShapeForContent(content)),
                    // only SVG images get the content-specific tint
                    colorFilter = if(isSVG(image)) getColorFilterForContent(content) else null
                )
            }

            MarkdownText(
                markdown = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(start=10.dp, end=8.dp),
                maxLines = 1,
                style = TextStyle(
                    color = colorResource(R.color.black),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = interFamily
                )
            )
            Image(
                painter = painterResource(R.drawable.ic_chevron_forward),
                contentDescription = null
            )
        }
        // The 1dp divider is drawn under every item, including the last one in a list.
        HorizontalDivider(
            thickness=1.dp,
            color=colorResource(R.color.background_grey)
        )
    }
}

@Preview
@Composable
fun SearResultItemPreview() {
    SearchResultItem(
        text = "Sample Person",
        image="x",
        content=Content.User,
        onClick = {},
        modifier = Modifier
    )
}
