/*
 * Shows the onboarding list of users to follow, loading it from the view model on creation and
 * rendering each state the view model emits. Follow taps go through onFollowClicked to the view
 * model. The resulting followed or unfollowed state updates that row, hides the skip button and
 * enables Next. Scrolling to the last row asks the view model for another page, which comes back
 * as a page state. Both Next and Skip open the edit-profile step, and only Skip records an
 * analytics event.
 */
package com.dorralia.raftr.onboarding.followusers

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.onboarding.TrackOnboarding
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivityOnboardingFollowUsersBinding
import com.dorralia.raftr.onboarding.hideSkipButton
import com.dorralia.raftr.onboarding.setStep2
import com.dorralia.raftr.onboarding.editprofile.OnboardingEditProfileActivity
import com.dorralia.raftr.onboarding.followusers.adapter.FollowUsersAdapter
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class OnboardingFollowUsersActivity : BaseActivityKt() {

    private lateinit var binding: ActivityOnboardingFollowUsersBinding

    /**
     * Created when the field is initialised, before onCreate runs; its callback forwards the
     * tapped row's position and profile to onFollowClicked.
     */
    private var adapter = FollowUsersAdapter { position, user ->
        onFollowClicked(position, user)
    }

    override fun getBasePresenter(): BasePresenter? = null
    override val viewModel: OnboardingFollowUsersViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingFollowUsersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Collection starts before the first load request below. repeatOnLifecycle cancels it when
        // the activity drops below STARTED and restarts it on the next start, so states are
        // rendered only while the activity is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.viewState.collect { handleViewState(it) }
            }
        }

        setupUi()

        viewModel.getUsersForOnboarding()
    }

    fun handleViewState(state: OnboardingFollowUsersState) {
        when (state) {
            // OnIdle needs no UI change.
            OnboardingFollowUsersState.OnIdle -> {}
            is OnboardingFollowUsersState.OnUsersReceived -> onUsersReceived(state.users)
            is OnboardingFollowUsersState.OnUsersPageReceived -> onUsersPageReceived(state.users)
            is OnboardingFollowUsersState.OnUserFollowed -> onRaftStatusChanged(state.user)
            is OnboardingFollowUsersState.OnUserUnfollowed -> onRaftStatusChanged(state.user)
        }
    }

    private fun onUsersPageReceived(users: List<Profile>) {
        adapter.updateList(users)
    }

    private fun onUsersReceived(users: List<Profile>) {
        // The first load passes true as updateList's second argument, while page results use the
        // one-argument call.
        adapter.updateList(users, true)
    }

    /**
     * Reached for both follow and unfollow results, and nothing in this class disables Next again,
     * so Next stays enabled after the first such state.
     */
    private fun onRaftStatusChanged(user: Profile) {
        binding.steps.hideSkipButton()
        enableNextButton()
        adapter.updateUser(user)
    }

    private fun setupUi() {
        binding.usersList.adapter = adapter

        binding.steps.apply {
            setStep2()

            backButton.visibility = View.VISIBLE
            backButton.setOnClickListener {
                onBackPressed()
            }

            ThemeUtils.setTextColor(skipButton, ColorHelper.getPrimaryColor())
            skipButton.setOnClickListener {
                skipToNextStep()
            }
        }

        binding.nextButton.setOnClickListener {
            navigateToNextStep()
        }

        // Read once at setup and captured by the listener; if it is not a LinearLayoutManager, the
        // listener returns without paging.
        val layoutManager = binding.usersList.layoutManager
        // Requests the next page once the last item is visible
        binding.usersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
                // The check runs on each scroll callback, so it keeps matching while the last row
                // stays visible. With 20 rows it passes once index 19 is visible. On an empty list
                // findLastVisibleItemPosition gives -1, which equals 0 - 1, so it passes there
                // too.
                if (linearLayoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                    viewModel.getUsersForOnboardingNextPage()
                }
            }
        })
    }

    private fun navigateToNextStep() {
        val intent = Intent(this, OnboardingEditProfileActivity::class.java)
        startActivity(intent)
    }

    /**
     * Opens the same destination as Next, but records the skip event first.
     */
    private fun skipToNextStep() {
        trackOnboardingSkipped()

        val intent = Intent(this, OnboardingEditProfileActivity::class.java)
        startActivity(intent)
    }

    private fun trackOnboardingSkipped() {
        Analytics.with(this).track(TrackOnboarding.onOnboardingSkipped(profile, "FOLLOW_USERS"))
    }

    private fun onFollowClicked(position: Int, user: Profile) {
        // Only follows are tracked; unfollows go straight to the view model.
        if (user.isFollowing)
            viewModel.unfollowUser(user)
        else {
            trackOnboardingAction()
            viewModel.followUser(user)
        }
    }

    private fun trackOnboardingAction() {
        Analytics.with(this).track(TrackOnboarding.onOnboardingAction(profile, "PROFILE_FOLLOWED"))
    }

    private fun enableNextButton() {
        binding.nextButton.isEnabled = true
        binding.nextButton.setTextColor(ContextCompat.getColor(this, R.color.white))
        ThemeUtils.setBackgroundTintListColor(binding.nextButton, ColorHelper.getPrimaryColor())
    }
}
