package com.dorralia.raftr.channel.ui

import android.animation.Animator
import android.view.View
import com.dorralia.raftr.databinding.FragmentRaftChannelBinding

/**
 * Replays the channel settings nudge animation after a short pause for as long as the nudge is
 * shown.
 */
class ChannelSuccessAnimatorListener(private val binding: FragmentRaftChannelBinding) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        binding.infoAnimationView.postDelayed({
            if (binding.infoAnimationView.visibility == View.VISIBLE) binding.infoAnimationView.playAnimation()
        }, REPLAY_DELAY_MS)
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}

    private companion object {
        const val REPLAY_DELAY_MS = 2000L
    }
}
