/*
 * Builds a Shape outline as one generic path that starts on the left edge, arcs over the top-left
 * corner, runs straight along the top and down the right side, arcs around the bottom-right
 * corner, then returns straight along the bottom and left edges. Corner sizes are converted to
 * pixels on every createOutline call, using the current size and density.
 */
package com.dorralia.raftr.composeutils

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Shape with rounded top-left and bottom-right corners; the other two corners stay square.
 */
class CustomShapeWithRoundedCorners(
    private val topLeft: CornerSize,
    private val bottomRight: CornerSize,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val path =
            Path().apply {
                // For example, a 14dp corner at density 2.0 becomes 28px, so the top-left arc
                // spans from (0, 28) to (28, 0).
                val topLeftPx = topLeft.toPx(size, density)
                val bottomRightPx = bottomRight.toPx(size, density)

                moveTo(0f, topLeftPx)
                arcTo(
                    rect = Rect(0f, 0f, topLeftPx * 2, topLeftPx * 2),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false,
                )

                lineTo(size.width - 0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width, size.height - bottomRightPx)
                // Starting at 0 degrees puts the arc's start at the box's right midpoint, which is
                // the current point (width, height - r), and the clockwise sweep ends at (width -
                // r, height).
                arcTo(
                    rect = Rect(size.width - bottomRightPx * 2, size.height - bottomRightPx * 2, size.width, size.height),
                    startAngleDegrees = 0f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false,
                )

                lineTo(0f, size.height)
                lineTo(0f, size.height)
                lineTo(0f, topLeftPx)

                close()
            }

        return Outline.Generic(path)
    }
}
