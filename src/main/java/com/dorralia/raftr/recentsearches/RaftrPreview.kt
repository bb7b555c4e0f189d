package com.dorralia.raftr.recentsearches

import androidx.compose.ui.tooling.preview.Preview

/** The app's preview setup for the search composables: on a white background. */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
annotation class RaftrPreview
