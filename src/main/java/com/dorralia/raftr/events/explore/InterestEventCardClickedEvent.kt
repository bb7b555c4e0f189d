package com.dorralia.raftr.events.explore

import android.view.View
import android.widget.ImageView
import com.dorralia.raftr.api.entities.Post

/**
 * Carries what InterestEventCardSuccessEvent needs once the interest request has gone through.
 */
class InterestEventCardClickedEvent(
    val post: Post,
    val background: ImageView,
    val view: View,
    val fromMySchedule: Boolean = false,
)
