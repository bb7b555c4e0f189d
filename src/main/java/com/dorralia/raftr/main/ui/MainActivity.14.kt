package com.dorralia.raftr.main.ui

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.Reactions
import com.dorralia.raftr.activities.WebViewActivity
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.common.extensions.getCurrentFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : BaseActivityKt() {

    companion object

    private fun startPostsTour() {
        // Runs in lifecycleScope, so the pending tour is cancelled if the activity is destroyed
        // before the 250 ms delay ends. The cast throws ClassCastException if the current fragment
        // is not MainNetworkFragmentKt.
        lifecycleScope.launch {
            // wait for posts to load
            delay(250)
            navHostFragment.getCurrentFragment { mainNetworkFragment ->
                (mainNetworkFragment as MainNetworkFragmentKt).showTour()
            }
        }
    }


    private fun onBasicsClicked() {

        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("title", getString(R.string.raftr_basics))
            putExtra("url", "https://support.app.example/support/solutions/articles/153000142127-basics-overview")
        }
        startActivity(intent)
    }



    private fun startHomeTour() {
        lifecycleScope.launch {
            // wait for the current fragment to load
            delay(250)
            // The cast assumes the home fragment is current after the delay. Any other fragment
            // throws ClassCastException.
            navHostFragment.getCurrentFragment { homeFragment ->
                (homeFragment as MainHomeFragmentKt).showTour()
            }
        }
    }

    /**
     * Must be assigned before any tour starts, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navHostFragment: NavHostFragment

    private fun startProfileTour() {
        lifecycleScope.launch {
            // wait for the current fragment to load
            delay(250)
            // The cast throws if navigation has left the profile screen within the 250 ms delay.
            navHostFragment.getCurrentFragment { profileFragment ->
                (profileFragment as ProfileFragmentKt).showTour()
            }
        }
    }

    private fun onContactUsClicked() {
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("title", getString(R.string.contact_us))
            putExtra("url", "https://support.app.example/support/tickets/new")
        }
        startActivity(intent)
    }

    private fun onFAQsClicked() {
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("title", getString(R.string.faqs))
            putExtra("url", "https://support.app.example/support/solutions/articles/153000142133-member-faqs")
        }
        startActivity(intent)
    }



    override val basePresenter: BasePresenter?
        get() = null




    /**
     * Event classes
     */


    data class SendUserEvent(val event: String, val chatroomId: Int? = null)

    /**
     * The generated equals compares the callback too, so two events with the same post and emoji
     * are equal only if they share the same lambda instance.
     */
    data class ReactToPostEvent(val post: Post, val emoji: String, val callbackReacted: (reactions: Reactions) -> Unit)

    data class RemovePostReactionEvent(val post: Post, val group: String, val callbackReacted: (reactions: Reactions) -> Unit)

}
