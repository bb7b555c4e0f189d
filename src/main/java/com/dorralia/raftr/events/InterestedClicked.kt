package com.dorralia.raftr.events

import android.view.View
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.databinding.EventActionBarBinding

/**
 * Any of the view, the post or the binding may be null; fromMySchedule defaults to false when it
 * is left out.
 */
class InterestedClicked(
    val view: View?,
    val post: Post?,
    val actionBarBinding: EventActionBarBinding?,
    val fromMySchedule: Boolean = false
)
