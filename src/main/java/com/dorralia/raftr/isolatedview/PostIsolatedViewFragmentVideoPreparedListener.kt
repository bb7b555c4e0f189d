package com.dorralia.raftr.isolatedview

import android.view.View
import com.dorralia.raftr.databinding.FragmentPostIsolatedViewBinding
import com.dorralia.raftr.widgets.ExoVideoHandler

/** Shows the mute control once the post's video is ready to play. */
internal class PostIsolatedViewFragmentVideoPreparedListener(
    private val binding: FragmentPostIsolatedViewBinding
) : ExoVideoHandler.OnPreparedListener {
    override fun onPrepared() {
        binding.videoMuteContainer.visibility = View.VISIBLE
    }
}
