/*
 * Wraps Compose content in MaterialTheme with a light colour scheme whose primary, secondary and
 * background colours come from the app's colour resources.
 */
package com.dorralia.raftr.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.dorralia.raftr.R

@Composable
fun RaftrTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only these five slots are set; every other slot keeps the lightColorScheme default, and the
    // scheme is rebuilt on each recomposition.
    val colorScheme = lightColorScheme(
        primary = colorResource(R.color.primary),
        onPrimary = colorResource(R.color.white),
        secondary = colorResource(R.color.secondary),
        onSecondary = colorResource(R.color.white),
        background = colorResource(R.color.background)
    )

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
