package com.dorralia.raftr.allFriends

import com.dorralia.raftr.databinding.FragmentAllFriendsBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/** Colours the tabs of the friends list with the community's primary colour. */
fun setTheme(binding: FragmentAllFriendsBinding) {
    ThemeUtils.setTabLayoutColors(binding.tabLayout, ColorHelper.primaryColor)
}
