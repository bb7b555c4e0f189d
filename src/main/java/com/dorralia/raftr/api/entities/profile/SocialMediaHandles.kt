package com.dorralia.raftr.api.entities.profile

import java.io.Serializable

/** A user's or list item's handles on social networks; null where none is given. */
data class SocialMediaHandles(
    var facebook: String? = null,
    var instagram: String? = null,
    var linkedin: String? = null,
    var snapchat: String? = null,
    var twitter: String? = null,
    var youtube: String? = null,
    var tiktok: String? = null,
    var discord: String? = null
) : Serializable
