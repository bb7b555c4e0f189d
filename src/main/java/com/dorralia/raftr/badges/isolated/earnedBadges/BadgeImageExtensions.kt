package com.dorralia.raftr.badges.isolated.earnedBadges

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dorralia.raftr.profile.Badge

/** Loads the badge's picture; a badge without one clears the view. */
fun ImageView.loadBadgeImage(badge: Badge) {
    if (badge.image.isNullOrEmpty()) {
        setImageDrawable(null)
        return
    }
    Glide.with(context).load(badge.image).into(this)
}
