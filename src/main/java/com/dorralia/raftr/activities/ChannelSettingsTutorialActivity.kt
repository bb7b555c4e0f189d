/*
 * Shows a tutorial screen whose progress bar fills to MAX_PROGRESS over ten seconds on a
 * decelerating curve, then closes itself. There are two ways out, and both call finishTutorial,
 * which finishes the activity and posts a tutorial-finished event on the bus a quarter second
 * later. The first is the animation reaching its end, either naturally or because a tap on the
 * animation view jumps it there. The second is the got-it button, which strips the animator's
 * listeners before cancelling it so the end listener cannot fire a second finish.
 */
package com.dorralia.raftr.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityChannelSettingsTutorialBinding

class ChannelSettingsTutorialActivity : BaseActivityKt() {

    companion object {
        private const val MAX_PROGRESS = 1000
        private const val ANIMATION_DURATION = 10000L
    }

    private lateinit var binding: ActivityChannelSettingsTutorialBinding

    private var firstAnimation: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChannelSettingsTutorialBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupUi()
    }

    private fun setupUi() {
        firstAnimation = getAnimationForProgressBar(binding.progressbar)
        firstAnimation?.start()

        binding.animationView.setOnClickListener {
            if (firstAnimation?.isRunning == true) {
                // end() jumps the bar to its final value and calls onAnimationEnd, so this tap
                // finishes the tutorial through the listener.
                firstAnimation?.end()
            }
        }

        binding.gotItButton.setOnClickListener {
            // An ObjectAnimator cancel also calls onAnimationEnd, so removing listeners first
            // keeps finishTutorial from running twice.
            firstAnimation?.removeAllListeners()
            firstAnimation?.cancel()
            finishTutorial()
        }
    }

    override fun onDestroy() {
        // Same order as the got-it path, so destroying the activity mid-animation does not trigger
        // finishTutorial.
        firstAnimation?.removeAllListeners()
        firstAnimation?.cancel()
        super.onDestroy()
    }

    private fun getAnimationForProgressBar(progressBar: ProgressBar): ObjectAnimator {
        return ObjectAnimator.ofInt(progressBar, "progress", MAX_PROGRESS).apply {
            duration = ANIMATION_DURATION
            interpolator = DecelerateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    finishTutorial()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    private fun finishTutorial() {
        // The event is posted 250 ms after finish() is requested, on a main-looper Handler that is
        // not tied to the activity's lifetime.
        Handler(Looper.getMainLooper()).postDelayed({
            bus.post(ChannelSettingsTutorialFinishedEvent())
        }, 250)
        finish()
    }

    override val viewModel: BaseViewModel? get() {
        return null
    }

    override fun getBasePresenter(): BasePresenter? {
        return null
    }
}
