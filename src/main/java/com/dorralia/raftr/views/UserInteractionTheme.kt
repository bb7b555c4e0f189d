package com.dorralia.raftr.views

import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.FragmentUserInteractionBottomSheetBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/** The interactions sheet in the community's colours: the selected tab and the close button. */
fun FragmentUserInteractionBottomSheetBinding.setTheme() {
    val primary = ColorHelper.getIntPrimaryColor()
    tabLayout.setSelectedTabIndicatorColor(primary)
    tabLayout.setTabTextColors(ContextCompat.getColor(root.context, R.color.grey), primary)
    ThemeUtils.setImageTintColor(closeIcon, ColorHelper.backgroundColor)
}
