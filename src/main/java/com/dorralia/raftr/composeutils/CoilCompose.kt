/*
 * Compose helpers that choose an image model for Coil and convert between dp and pixels using the
 * current screen density; getCoilModel relies on getPx to size its resize edit.
 */
package com.dorralia.raftr.composeutils

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import coil3.request.ImageRequest
import coil3.svg.SvgDecoder
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.body.SharpEditResize
import com.dorralia.raftr.api.entities.body.SharpEdits
import com.dorralia.raftr.utils.isGif
import com.dorralia.raftr.utils.isSVG
import com.dorralia.raftr.utils.SharpUtils

/**
 * Builds the Coil model for [imageUrl]: an SVG-decoding request for SVGs, the plain URL for GIFs,
 * and otherwise a resized image URL of [size] x [size].
 */
@Composable
fun getCoilModel(imageUrl: String, size: Dp = dimensionResource(R.dimen.sharp_square_thumbnail_size)): Any? =
    when {
        // SVG is tested before GIF, so a URL that both helpers accept gets the SVG decoder.
        imageUrl.isSVG() -> {
            ImageRequest.Builder(LocalContext.current)
                .decoderFactory(SvgDecoder.Factory()).data(imageUrl).build()
        }

        imageUrl.isGif() -> {
            imageUrl
        }

        else -> {
            // Width and height both use size converted to pixels and truncated by toInt, so 48dp
            // at density 2.0 becomes a 96 x 96 resize.
            val edits = SharpEdits(
                resize = SharpEditResize(
                    width = getPx(size).toInt(),
                    height = getPx(size).toInt()
                )
            )
            // The source and edits are turned into a body, which is then encoded and appended to a
            // fixed image host URL.
            val newUrl = SharpUtils.getSharpBody(source = imageUrl, edits = edits)
            "https://img.images.example/${SharpUtils.getEncodedSharpBody(newUrl)}"
        }
    }

@Composable
fun getDp(px: Int): Dp = with(LocalDensity.current) { px.toDp() }

@Composable
fun getPx(dp: Dp): Float = with(LocalDensity.current) { dp.toPx() }
