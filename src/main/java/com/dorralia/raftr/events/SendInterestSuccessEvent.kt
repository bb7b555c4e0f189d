package com.dorralia.raftr.events

import android.view.View
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.databinding.EventActionBarBinding

/**
 * Mirrors InterestedClicked's fields, but fromMySchedule has no default here and must always be
 * passed.
 */
class SendInterestSuccessEvent(
    val view: View?,
    val postObj: Post?,
    val actionBar: EventActionBarBinding?,
    val fromMySchedule: Boolean
)
