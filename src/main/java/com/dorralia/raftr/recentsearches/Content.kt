package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.dorralia.raftr.R
import com.dorralia.raftr.composeutils.getCoilModel

/** What a search row stands for; it picks the row's icon shape and tint. */
enum class Content {
    User,
    Raft,
    Message,
    Room,
    Post,
    Search
}

/** People are shown round, rafts and channels with rounded corners, the rest square. */
fun getShapeForContent(content: Content): Shape = when (content) {
    Content.User -> CircleShape
    Content.Raft, Content.Room -> RoundedCornerShape(6.dp)
    else -> RectangleShape
}

/** Icons (SVG) of posts, messages and past searches are tinted grey; pictures are not. */
@Composable
fun getColorFilterForContent(content: Content): ColorFilter? = when (content) {
    Content.Post, Content.Message, Content.Search -> ColorFilter.tint(colorResource(R.color.dark_grey))
    else -> null
}

@Composable
fun getCoilModelForContent(image: String, content: Content): Any? = getCoilModel(image)
