/*
 * Draws a white top bar holding one row: a round community image, a grey pill with a single-line
 * name, a help button and a notifications button with an optional badge dot. It keeps no state of
 * its own. Every tap goes to the matching caller lambda, and the image and badge change only when
 * the caller passes new arguments.
 */
package com.dorralia.raftr.header

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.dorralia.raftr.R

@Composable
fun UniversalHeader(
    communityImage: String,
    onCommunityClicked: () -> Unit,
    onHelpClicked: () -> Unit,
    onNotificationsClicked: () -> Unit,
    modifier: Modifier = Modifier,
    notificationsCount: Int = 0
) {
    // The white Surface fills the whole bar, but the caller's modifier is applied to the inner
    // Row, so size or placement changes from outside affect the content and not this background.
    Surface(
        color = Color.White,
    ) {
        Row(
            modifier = modifier
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before border and clickable, so the outline and the touch ripple both
            // follow the 33dp circle. The placeholder logo shows until the image at communityImage
            // has loaded.
            AsyncImage(
                model = communityImage,
                contentDescription = null,
                modifier = Modifier
                    .size(33.dp)
                    .clip(CircleShape)
                    .border(
                        width = 1.dp,
                        color = colorResource(R.color.fifty_percent_black),
                        shape = CircleShape
                    )
                    .clickable(onClick = onCommunityClicked),
                placeholder = painterResource(R.drawable.raftr_logo_squared)
            )

            // The weight(1f) gives this pill all the width left after the fixed-size image and
            // icons, so a long name is cut short instead of pushing the buttons off screen. The
            // start padding comes before the shape, so the 10dp gap falls outside the grey pill.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
                    .padding(start = 10.dp),
                shape = RoundedCornerShape(16.dp),
                color = colorResource(R.color.background_grey)
            ) {
                // The text is the COMMUNITY_NAME constant and not a parameter. It stays on one
                // line and ends in an ellipsis when it overflows.
                Text(
                    text = COMMUNITY_NAME,
                    modifier = Modifier.padding(start = 9.dp, end = 15.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Surface(
                modifier = Modifier
                    .padding(start = 10.dp),
                shape = CircleShape,
                color = colorResource(R.color.background_grey)
            ) {
                // The padding comes before clickable, so only the icon reacts to taps and the 4dp
                // grey ring around it does not.
                Image(
                    painter = painterResource(R.drawable.ic_help_circle),
                    contentDescription = stringResource(R.string.support_center),
                    modifier = Modifier
                        .padding(4.dp)
                        .clickable(onClick = onHelpClicked)
                )
            }

            BadgedBox(
                badge = {
                    if (notificationsCount > 0) {
                        // A Badge with no content draws a plain dot, so a count of 1 or of 50
                        // looks the same. At 0 or below, no badge is drawn.
                        Badge()
                    }
                },
                content = {
                    Surface(
                        modifier = Modifier
                            .padding(start = 10.dp),
                        shape = CircleShape,
                        color = colorResource(R.color.background_grey)
                    ) {
                        // The tint draws the icon in the background colour on its grey circle.
                        Image(
                            painter = painterResource(R.drawable.ic_mute_on_solid),
                            contentDescription = stringResource(R.string.notifications),
                            modifier = Modifier
                                .padding(4.dp)
                                .clickable(onClick = onNotificationsClicked),
                            colorFilter = ColorFilter.tint(colorResource(R.color.background))
                        )
                    }
                },
            )
        }
    }
}


@Preview
@Composable
fun PreviewUniversalHeader() {
    MaterialTheme {
        // The three callbacks are no-ops and the count keeps its default of 0, so the preview
        // shows no badge.
        UniversalHeader("", {}, {}, {})
    }
}
