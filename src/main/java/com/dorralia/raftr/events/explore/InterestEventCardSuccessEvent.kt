/*
 * Carries the same four fields as InterestEventCardClickedEvent, including live ImageView and View
 * references, so anything holding the event keeps those views reachable; fromMySchedule defaults
 * to false.
 */
package com.dorralia.raftr.events.explore

import android.view.View
import android.widget.ImageView
import com.dorralia.raftr.api.entities.Post

class InterestEventCardSuccessEvent(
    val post: Post,
    val background: ImageView,
    val view: View,
    val fromMySchedule: Boolean = false,
)
