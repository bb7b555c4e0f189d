/*
 * Feed row for a video post, passing its video view to ViewHolderExtension.
 */
package com.dorralia.raftr.adapters.viewholders

import android.view.View
import com.dorralia.raftr.databinding.PostVideoItemBinding
import com.dorralia.raftr.widgets.ViewHolderExtension

/** A video post in a feed. */
class PostVideoViewHolder(val binding: PostVideoItemBinding) :
    ViewHolderExtension(binding.root, binding.root.context, binding.postVideo) {

    /**
     * Shows the sound icon when unmuted and the mute icon when muted, never both.
     */
    override fun onMuteChanged(muted: Boolean) {
        binding.postVideoSoundIcon.visibility = if (muted) View.GONE else View.VISIBLE
        binding.postVideoMuteIcon.visibility = if (muted) View.VISIBLE else View.GONE
    }
}
