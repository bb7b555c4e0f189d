/*
 * Feed row for an event post; its video view is handed to ViewHolderExtension, and one of two
 * sound icons is shown to match the mute state.
 */
package com.dorralia.raftr.adapters.viewholders

import android.content.Context
import android.view.View
import com.dorralia.raftr.databinding.CalendarEventBinding
import com.dorralia.raftr.widgets.ViewHolderExtension

/** An event post in a feed, with its optional video. */
class CalendarEventViewHolder(context: Context, val binding: CalendarEventBinding) :
    ViewHolderExtension(binding.root, context, binding.postVideo) {

    /**
     * Exactly one of the two icons is visible.
     */
    override fun onMuteChanged(muted: Boolean) {
        binding.postVideoSoundIcon.visibility = if (muted) View.GONE else View.VISIBLE
        binding.postVideoMuteIcon.visibility = if (muted) View.VISIBLE else View.GONE
    }
}
