/*
 * A shared shape with 14dp rounded top-left and bottom-right corners and square top-right and
 * bottom-left corners.
 */
package com.dorralia.raftr.composeutils

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.unit.dp

val LeafShape =
    CustomShapeWithRoundedCorners(
        topLeft = CornerSize(14.dp),
        bottomRight = CornerSize(14.dp),
    )
