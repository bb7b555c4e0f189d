package com.dorralia.raftr.header

import com.dorralia.raftr.utils.ColorHelper

/** The name shown in the header's pill: that of the community the user is in. */
val COMMUNITY_NAME: String
    get() = ColorHelper.activeCommunity?.name.orEmpty()
