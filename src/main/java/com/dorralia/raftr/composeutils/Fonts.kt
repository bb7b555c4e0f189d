package com.dorralia.raftr.composeutils

import androidx.compose.ui.text.font.FontFamily

/** The Inter family of the design; the font is not bundled, so the sans-serif family stands in. */
val interFamily: FontFamily = FontFamily.SansSerif
