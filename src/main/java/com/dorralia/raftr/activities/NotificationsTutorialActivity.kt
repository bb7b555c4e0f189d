/*
 * Runs a two-card tutorial where each card fills its own progress bar over ten seconds. When a
 * bar's animation ends, the next card's message, animation and bar start. After the last card, it
 * finishes and posts NotificationsScreenClicked shortly afterwards. currentCard is the shared
 * state that picks the message and decides between advancing and finishing. A tap ends the running
 * bar early, which goes through the same end callback and so advances as well.
 */
package com.dorralia.raftr.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityTutorialCardBinding
import com.dorralia.raftr.events.NotificationsScreenClicked

class NotificationsTutorialActivity : BaseActivityKt() {

    companion object {
        /**
         * setNextCard finishes when currentCard reaches this value, but setMessage only tells card
         * 1 apart from any other card.
         */
        private const val TOTAL_CARDS = 2
        private const val ANIMATION_DURATION = 10_000L
        /**
         * The bars are animated up to this value, and each bar's own max decides how full that
         * looks.
         */
        private const val MAX_PROGRESS = 1_000
    }

    /**
     * One-based index of the shown card, changed only by setNextCard.
     */
    private var currentCard = 1
    private var firstAnimation: ObjectAnimator? = null
    private var secondAnimation: ObjectAnimator? = null

    private lateinit var binding: ActivityTutorialCardBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTutorialCardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUi()
    }

    override val viewModel: BaseViewModel? = null
    override fun getBasePresenter(): BasePresenter? = null

    override fun onDestroy() {
        // Listeners are removed before cancel because cancelling a running animator also fires
        // onAnimationEnd, which would otherwise call setNextCard while the activity is being
        // destroyed.
        firstAnimation?.removeAllListeners()
        firstAnimation?.cancel()
        secondAnimation?.removeAllListeners()
        secondAnimation?.cancel()
        super.onDestroy()
    }

    private fun setupUi() {
        setMessage()

        firstAnimation = getAnimationForProgressBar(binding.firstProgressbar)
        firstAnimation?.start()

        // Tapping skips the currently running progress animation
        binding.animationView.setOnClickListener {
            // Checking the second bar before the first matters: ending the first starts the second
            // animation, so the reverse order would let one tap skip both cards. end() jumps to
            // full progress and fires onAnimationEnd, which advances the card.
            if (secondAnimation?.isRunning == true) {
                secondAnimation?.end()
            }
            if (firstAnimation?.isRunning == true) {
                firstAnimation?.end()
            }
        }
    }

    private fun getAnimationForProgressBar(progressBar: ProgressBar): ObjectAnimator {
        // Animates through setProgress from the bar's current value up to MAX_PROGRESS.
        val animation = ObjectAnimator.ofInt(progressBar, "progress", MAX_PROGRESS)
        animation.duration = ANIMATION_DURATION
        // The bar fills quickly at first and slows towards the end.
        animation.interpolator = DecelerateInterpolator()
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            // Runs both when the bar finishes on its own and when a tap calls end().
            override fun onAnimationEnd(animator: Animator) {
                setNextCard()
            }
        }
        )
        return animation
    }

    private fun setMessage() {
        if (currentCard == 1) {
            binding.message.setText(R.string.customize_where_you_get_notified)
        } else
            binding.message.setText(R.string.customize_what_you_get_notified_about)
    }

    private fun setNextCard() {
        if (currentCard == TOTAL_CARDS) {
            // The main-looper Handler is not tied to this activity, so the event is still posted
            // 250 ms after finish().
            Handler(Looper.getMainLooper()).postDelayed({
                bus.post(NotificationsScreenClicked())
            }, 250)
            finish()
        } else {
            // currentCard becomes 2 here, so the setMessage call that follows picks the second
            // card's text.
            currentCard++
            playSecondCardAnimation()
        }
    }

    private fun playSecondCardAnimation() {
        val view = binding.animationView
        setMessage()
        view.setAnimation(R.raw.notifications_card2)
        view.playAnimation()

        // The first bar is left at its final value, and only this new animator can advance from
        // here on.
        secondAnimation = getAnimationForProgressBar(binding.secondProgressbar)
        secondAnimation?.start()
    }
}
