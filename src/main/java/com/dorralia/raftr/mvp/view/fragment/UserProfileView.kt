/*
 * Drives the screen that shows another user's profile: the header with avatar, counts, bio, social
 * buttons and follow state, plus the rafts carousel, the followers list and the direct-message
 * shortcuts. A presenter-side caller first builds the view, then calls loadProfileInformation and
 * the list updaters as data arrives, switching between loading, blocked and other-community
 * layouts with the public state methods. Almost every user tap goes out as an event on the
 * inherited bus rather than being handled here. The only local actions are back navigation,
 * dialling a phone number and expanding the details list. The last loaded profile is kept in a
 * field so that the follower shortcuts can attach it to their events.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ExplorePeopleAdapter
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentUserProfileBinding
import com.dorralia.raftr.events.userprofile.FollowUserEvent
import com.dorralia.raftr.events.userprofile.DMFilesClickedEvent
import com.dorralia.raftr.events.userprofile.OpenAllFriendsEvent
import com.dorralia.raftr.events.userprofile.OpenDMBookmarksEvent
import com.dorralia.raftr.events.userprofile.OpenDMMediaEvent
import com.dorralia.raftr.events.userprofile.OpenChatEvent
import com.dorralia.raftr.events.userprofile.OpenDiscordEvent
import com.dorralia.raftr.events.userprofile.OpenFacebookEvent
import com.dorralia.raftr.events.userprofile.OpenInstagramEvent
import com.dorralia.raftr.events.userprofile.OpenLinkedinEvent
import com.dorralia.raftr.events.userprofile.OpenMuteOptionsEvent
import com.dorralia.raftr.events.userprofile.OpenProfileOptionsEvent
import com.dorralia.raftr.events.userprofile.OpenSnapchatEvent
import com.dorralia.raftr.events.userprofile.OpenTikTokEvent
import com.dorralia.raftr.events.userprofile.OpenTwitterEvent
import com.dorralia.raftr.events.userprofile.OpenYoutubeEvent
import com.dorralia.raftr.events.userprofile.SeeAllRaftsEvent
import com.dorralia.raftr.events.userprofile.ToggleDetailsVisibilityEvent
import com.dorralia.raftr.events.userprofile.UnblockClickedEvent
import com.dorralia.raftr.events.userprofile.UnfollowUserEvent
import com.dorralia.raftr.profile.adapter.RaftCardsAdapter
import com.dorralia.raftr.profile.adapter.UserDetailsAdapter
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Binds a FragmentUserProfileBinding, and uses the bus and activity that the code reads but does
 * not declare here. The ownProfile parameter is the viewing user, not the profile being shown.
 */
class UserProfileView(
    fragment: BaseFragment,
    private val binding: FragmentUserProfileBinding,
    private val callbackFindFriends: () -> Unit,
    callbackJoinRaft : (Int,Raft) -> Unit,
    private val ownProfile: Profile
    ) : BaseFragmentView(
        fragment,
        binding
) {

    /**
     * Stays null until updateFollowersList first receives a non-empty list, so its null state also
     * means no followers adapter has been attached to the list yet.
     */
    private var followersAdapter: ExplorePeopleAdapter? = null

    /**
     * Null until loadProfileInformation runs; a follower shortcut tapped before then posts
     * OpenAllFriendsEvent with a null profile.
     */
    private var profile: Profile? = null

    /**
     * Built once with the join callback, so every later updateRaftsList or updateRaft call works
     * on this same instance.
     */
    private var raftsAdapter = RaftCardsAdapter(callbackJoinRaft)

    init
    {
        val raftLayoutManager = binding.raftsList.layoutManager

        // The followers listener is built on the followers list's layout manager
        val followersLayoutManager = binding.followersList.layoutManager

        // Both scroll listeners are handed this view and the layout manager of the list they
        // watch.
        val raftsListScrollListener = RaftScrollListener(this, raftLayoutManager)
        val followersListScrollListener = FollowersScrollListener(this, followersLayoutManager)

        binding.raftsList.adapter = raftsAdapter
        binding.raftsList.addOnScrollListener(raftsListScrollListener)

        // Only the scroll listener is attached here; the followers adapter is set later by
        // updateFollowersList.
        binding.followersList.addOnScrollListener(followersListScrollListener)

        // A null initial tab leaves the choice of tab to whoever handles the event; the section
        // string tells handlers which entry point was used.
        binding.seeAllFollowers.setOnClickListener(View.OnClickListener { onAllFollowersClicked(null,"FOLLOWERS_FOLLOWING") })

        // The order matters: hideBlockedUserView makes the content visible again, then
        // setLoadingView hides it behind the spinner until the unblock result triggers a reload.
        binding.blockedUserView.setOnClickListener(View.OnClickListener {
            hideBlockedUserView()
            setLoadingView()
            bus.post(UnblockClickedEvent())
        })

        binding.backButton.setOnClickListener(View.OnClickListener { onBackClicked() })
        binding.optionsButton.setOnClickListener(View.OnClickListener { onOptionsClicked() })
        binding.profileHeader.messageButton.setOnClickListener(View.OnClickListener { onMessageClicked() })

        binding.profileHeader.instagramButton.setOnClickListener(View.OnClickListener { onInstagramClicked() })
        binding.profileHeader.youtubeButton.setOnClickListener(View.OnClickListener { onYoutubeClicked() })
        binding.profileHeader.twitterButton.setOnClickListener(View.OnClickListener { onTwitterClicked() })
        binding.profileHeader.linkedinButton.setOnClickListener(View.OnClickListener { onLinkedInClicked() })
        binding.profileHeader.facebookButton.setOnClickListener(View.OnClickListener { onFacebookClicked() })
        binding.profileHeader.snapchatButton.setOnClickListener(View.OnClickListener { onSnapchatClicked() })
        binding.profileHeader.discordButton.setOnClickListener(View.OnClickListener { onDiscordClicked() })
        binding.profileHeader.tiktokButton.setOnClickListener(View.OnClickListener { onTiktokClicked() })

        binding.seeAllRafts.setOnClickListener(View.OnClickListener { onAllRaftsClicked("RAFTS") })

        binding.viewAllMessages.setOnClickListener(View.OnClickListener { onSeeAllMessagesClicked() })
        binding.profileMuteContainer.setOnClickListener(View.OnClickListener { onMuteConversationClicked() })

        // Runs last, after every view it tints has been wired.
        setTheme()
    }

    /**
     * Tints the message button and all eight social buttons with the primary colour, and the
     * details container with its ten percent variant. Static colours are applied once here, while
     * the follow button is coloured per load because its look depends on the follow state.
     */
    private fun setTheme()
    {
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.messageButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.facebookButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.instagramButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.linkedinButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.snapchatButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.twitterButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.youtubeButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.discordButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.tiktokButton, ColorHelper.getPrimaryColor())

        ThemeUtils.setBackgroundTintListColor(binding.profileHeader.detailsContainer, ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))

        ThemeUtils.setTextColor(binding.seeAllFollowers, ColorHelper.getPrimaryColor())
        ThemeUtils.setTextColor(binding.seeAllRafts, ColorHelper.getPrimaryColor())
    }

    private fun onBackClicked()
    {
        activity.onBackPressed()
    }

    private fun onOptionsClicked()
    {
        bus.post(OpenProfileOptionsEvent())
    }

    private fun onMessageClicked()
    {
        bus.post(OpenChatEvent())
    }

    /**
     * May be called again for the same view (for example after follow or unblock). Each call
     * overwrites the text and replaces the click listeners and the details adapter, so no listener
     * stacks up.
     */
    fun loadProfileInformation(profile: Profile)
    {
        this.profile = profile

        val profileImageUrl = profile.profileImage.url
        val profileImageView = binding.profileHeader.profileImage
        loadUsingSharp(profileImageUrl,profileImageView,R.dimen.sharp_square_profile_size,activity)

        binding.profileHeader.userName.text = profile.name

        binding.profileHeader.followingCount.text = profile.followingCount.toString()
        binding.profileHeader.followersCount.text = profile.followersCount.toString()

        // Each count container is hidden when its count is zero; for example followersCount 0 with
        // followingCount 3 shows only the following box.
        binding.profileHeader.followersContainer.visibility = if (profile.followersCount.toInt()  > 0) View.VISIBLE else View.GONE
        binding.profileHeader.followingContainer.visibility = if (profile.followingCount.toInt() > 0) View.VISIBLE else View.GONE
        binding.profileHeader.followingContainer.setOnClickListener(View.OnClickListener {
            onAllFollowersClicked("following", "FOLLOWING_COUNT")
        })
        binding.profileHeader.followersContainer.setOnClickListener(View.OnClickListener {
            onAllFollowersClicked("followers", "FOLLOWER_COUNT")
        })

        binding.profileHeader.badgesTitle.text = activity.getString(R.string.user_badges, profile.firstName)

        // The phone callback opens the dialler through onPhoneClicked. The list is handed to the
        // adapter both in its constructor and through updateList.
        val adapter = UserDetailsAdapter(profile) { onPhoneClicked(it) }
        adapter.updateList(profile)

        binding.profileHeader.detailsList.adapter = adapter

        // The new state comes from the list's current visibility. For example, if the list is
        // GONE, toExpand is true, so the minus icon is shown, the list becomes visible and the
        // event carries true. The next tap reverses all three.
        binding.profileHeader.detailsTitle.setOnClickListener(View.OnClickListener {

            val container = binding.profileHeader.detailsList

            val toExpand: Boolean = (container.visibility != View.VISIBLE)

            if (toExpand)
            {
                binding.profileHeader.detailsTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_default_solid,0,R.drawable.ic_remove_solid,0)
            }
            else
            {
                binding.profileHeader.detailsTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_default_solid,0,R.drawable.ic_add_solid,0)
            }

            container.visibility = if (toExpand) { View.VISIBLE } else { View.GONE }

            bus.post(ToggleDetailsVisibilityEvent(toExpand))
        })

        binding.profileHeader.detailsTitle.text = activity.getString(R.string.username_details, profile.firstName)

        // Lets the clickable spans built from the bio respond to taps.
        binding.profileHeader.userAboutMe.movementMethod = LinkMovementMethod.getInstance()

        // The bio is hidden for a blocked user or an empty bio. Otherwise the text after the URL
        // is turned into a spanned string through UIBuilder with the bus.
        if (!profile.isBlocked &&
            !TextUtils.isEmpty(profile.bio))
        {
            binding.profileHeader.userAboutMe.text = UIBuilder.getMarkedSpanned(activity, bus, UIBuilder.getBioTextAfterUrl(profile))
            binding.profileHeader.userAboutMe.visibility = View.VISIBLE
        }
        else
        {
            binding.profileHeader.userAboutMe.visibility = View.GONE
        }

        // When the user is blocked or socialMedia is null, the social buttons keep whatever
        // visibility they already had, from the layout or from an earlier call.
        if (!profile.isBlocked &&
            profile.socialMedia != null)
        {
            binding.profileHeader.twitterButton.visibility = if (!TextUtils.isEmpty(profile.socialMedia.twitter)) View.VISIBLE else View.GONE

            binding.profileHeader.youtubeButton.visibility = if (!TextUtils.isEmpty(profile.socialMedia.youtube)) View.VISIBLE else View.GONE

            binding.profileHeader.facebookButton.visibility = if (!TextUtils.isEmpty(profile.socialMedia.facebook)) View.VISIBLE else View.GONE

            binding.profileHeader.linkedinButton.visibility = if (!TextUtils.isEmpty(profile.socialMedia.linkedin)) View.VISIBLE else View.GONE

            binding.profileHeader.snapchatButton.visibility = if (!TextUtils.isEmpty(profile.socialMedia.snapchat)) View.VISIBLE else View.GONE

            binding.profileHeader.instagramButton.visibility = if (!TextUtils.isEmpty(profile.socialMedia.instagram)) View.VISIBLE else View.GONE

            binding.profileHeader.discordButton.visibility = if (!TextUtils.isEmpty(profile.socialMedia.discord)) View.VISIBLE else View.GONE

            binding.profileHeader.tiktokButton.visibility = if (!TextUtils.isEmpty(profile.socialMedia.tiktok)) View.VISIBLE else View.GONE
        }

        // The label, colours and posted event all follow profile.following. The button only flips
        // after the caller reloads the profile with the new state.
        if (profile.following)
        {
            binding.profileHeader.followButton.setText(R.string.following)
            ThemeUtils.setTextColor(binding.profileHeader.followButton, ColorHelper.getPrimaryColor())
            ThemeUtils.setBackgroundTintListColor(binding.profileHeader.followButton, ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))

            binding.profileHeader.followButton.setOnClickListener(View.OnClickListener {
                bus.post(UnfollowUserEvent())
            })
        }
        else
        {
            binding.profileHeader.followButton.setText(R.string.follow)
            binding.profileHeader.followButton.setTextColor(ContextCompat.getColor(activity, R.color.white))
            ThemeUtils.setBackgroundTintListColor(binding.profileHeader.followButton, ColorHelper.getPrimaryColor())

            binding.profileHeader.followButton.setOnClickListener(View.OnClickListener {
                bus.post(FollowUserEvent())
            })
        }

        // The community label comes from the viewing user's active community, not from the profile
        // shown.
        binding.userCommunity.text = ownProfile.activeCommunity.displayName
        binding.userCommunity.setTextColor(ContextCompat.getColor(activity, R.color.background))

        // The pronoun view is hidden for null or empty text; the text is still assigned in both
        // cases.
        binding.profileHeader.userPronoun.visibility = if (profile.pronoun != null && profile.pronoun.isNotEmpty()) { View.VISIBLE } else { View.GONE }
        binding.profileHeader.userPronoun.text = profile.pronoun

        binding.messagesTitle.text = activity.getString(R.string.username_messages_with_you, profile.firstName)
        binding.dmMedia.setOnClickListener { bus.post(OpenDMMediaEvent()) }
        // The files event captures the profile passed to this call, while the media and bookmarks
        // events carry no data.
        binding.dmFiles.setOnClickListener { bus.post(DMFilesClickedEvent(profile)) }
        binding.dmBookmarks.setOnClickListener { bus.post(OpenDMBookmarksEvent()) }
        binding.raftsSectionTitle.text = activity.getString(R.string.user_rafts_title, profile.firstName)
        binding.followersSectionTitle.text = activity.getString(R.string.username_following_and_followers, profile.firstName)
    }

    /**
     * Hands the number to IntentUtils and starts the resulting activity directly; no bus event is
     * posted.
     */
    private fun onPhoneClicked(number: String) {
        activity.startActivity(IntentUtils.getPhoneIntent(number))
    }

    private fun onInstagramClicked()
    {
        bus.post(OpenInstagramEvent())
    }

    private fun onYoutubeClicked()
    {
        bus.post(OpenYoutubeEvent())
    }

    private fun onTwitterClicked()
    {
        bus.post(OpenTwitterEvent())
    }

    private fun onLinkedInClicked()
    {
        bus.post(OpenLinkedinEvent())
    }

    private fun onFacebookClicked()
    {
        bus.post(OpenFacebookEvent())
    }

    private fun onSnapchatClicked()
    {
        bus.post(OpenSnapchatEvent())
    }

    private fun onDiscordClicked()
    {
        bus.post(OpenDiscordEvent())
    }

    private fun onTiktokClicked()
    {
        bus.post(OpenTikTokEvent())
    }

    /**
     * The rafts section is shown only when the adapter reports items after the update; an empty
     * list hides it.
     */
    fun updateRaftsList(rafts: List<Raft>)
    {
        raftsAdapter.updateList(rafts)
        binding.profileRafts.visibility = if (raftsAdapter.itemCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * The section string separates the See all link from the count container ("RAFTS" versus
     * "RAFT_COUNT").
     */
    private fun onAllRaftsClicked(section: String)
    {
        bus.post(SeeAllRaftsEvent(section))
    }

    fun hideMessagesSection()
    {
        binding.profileMessages.visibility = View.GONE
    }

    fun showMessagesSection()
    {
        binding.profileMessages.visibility = View.VISIBLE
    }

    private fun onSeeAllMessagesClicked()
    {
        bus.post(OpenChatEvent())
    }

    private fun onMuteConversationClicked()
    {
        bus.post(OpenMuteOptionsEvent())
    }

    /**
     * Hides both the content and the header body behind the loading root; hideLoadingView restores
     * all three.
     */
    fun setLoadingView()
    {
        binding.loading.root.visibility = View.VISIBLE
        binding.profileContentView.visibility = View.GONE
        binding.profileHeader.headerContentView.visibility = View.GONE
    }

    fun hideLoadingView()
    {
        binding.loading.root.visibility = View.GONE
        binding.profileContentView.visibility = View.VISIBLE
        binding.profileHeader.headerContentView.visibility = View.VISIBLE
    }

    /**
     * Hides the follow, message and options controls, the bio and the content, and shows the
     * blocked panel. Tapping that panel runs the reverse through hideBlockedUserView.
     */
    fun setBlockedView()
    {
        binding.profileHeader.followButton.visibility = View.GONE
        binding.profileHeader.messageButton.visibility = View.GONE
        binding.profileHeader.userAboutMe.visibility = View.GONE
        binding.profileContentView.visibility = View.GONE
        binding.blockedUserView.visibility = View.VISIBLE
        binding.optionsButton.visibility = View.GONE
    }

    /**
     * Undoes each change made by setBlockedView. It sets the bio visible whether or not a bio was
     * loaded.
     */
    private fun hideBlockedUserView()
    {
        binding.profileHeader.followButton.visibility = View.VISIBLE
        binding.profileHeader.messageButton.visibility = View.VISIBLE
        binding.profileHeader.userAboutMe.visibility = View.VISIBLE
        binding.profileContentView.visibility = View.VISIBLE
        binding.blockedUserView.visibility = View.GONE
        binding.optionsButton.visibility = View.VISIBLE
    }

    /**
     * The first non-empty list creates and attaches the adapter, and later lists are passed to
     * addPeople. An empty first list hides the followers section and leaves the adapter null, so a
     * later non-empty list still creates one.
     */
    fun updateFollowersList(profiles: List<Profile>)
    {
        if (followersAdapter == null)
        {
            if (profiles.isEmpty()) {
                setEmptyFollowersState()
                return
            }

            followersAdapter = ExplorePeopleAdapter(activity, profiles, callbackFindFriends)
            binding.followersList.adapter = followersAdapter
        }
        else
        {
            followersAdapter!!.addPeople(profiles)
        }
    }

    private fun setEmptyFollowersState()
    {
        binding.profileFollowers.visibility = View.GONE
    }

    /**
     * Declared with initialTab before section, so callers pass both by position, with null for the
     * default tab.
     */
    private fun onAllFollowersClicked(initialTab : String? = null,  section: String)
    {
        bus.post(OpenAllFriendsEvent(profile, initialTab,section))
    }

    /**
     * Both branches hide the bio, the social buttons and the followers section. With showMessages
     * true the content view stays, but the rafts and settings containers are hidden, leaving the
     * messages part. With false the whole content is replaced by the not-a-member notice, worded
     * with the given profile's first name.
     */
    fun setDifferentCommunityView(profile: Profile, showMessages: Boolean = false)
    {
        binding.profileHeader.userAboutMe.visibility = View.GONE
        binding.profileHeader.socialNetworksContainer.visibility = View.GONE
        binding.profileFollowers.visibility = View.GONE

        if (showMessages)
        {
            binding.profileRafts.visibility = View.GONE
            binding.profileSettingsContainer.visibility = View.GONE
        }
        else
        {
            binding.profileContentView.visibility = View.GONE
            binding.notCommunityMemberView.visibility = View.VISIBLE
            binding.notAMemberMessage.text = activity.getString(R.string.is_not_a_member_of_this_community, profile.firstName)
            binding.switchCommunitiesMessage.text = activity.getString(R.string.switch_communities_to_see_full_profile, profile.firstName)
        }
    }

    /**
     * Passes a single changed raft to the shared adapter without rebuilding the list.
     */
    fun updateRaft(raft: Raft)
    {
        raftsAdapter.updateRaft(raft)
    }

    /**
     * A count of 0 hides the header rafts box. Its tap posts the rafts event with section
     * "RAFT_COUNT", and the listener is replaced on each call.
     */
    fun updateRaftsCount(count: Int)
    {
        binding.profileHeader.raftsCount.text = count.toString()
        binding.profileHeader.raftsContainer.visibility = if (count > 0) { View.VISIBLE } else { View.GONE }
        binding.profileHeader.raftsContainer.setOnClickListener(View.OnClickListener {
            onAllRaftsClicked("RAFT_COUNT")
        })
    }

    /**
     * Shows the toolbar animation in place of the notifications container; hideNotificationsNudge
     * swaps them back.
     */
    fun showNotificationsNudge()
    {
        binding.toolbarHeader.notificationsAnimationView.visibility = View.VISIBLE
        binding.toolbarHeader.notificationsContainer.visibility = View.GONE
    }

    fun hideNotificationsNudge()
    {
        binding.toolbarHeader.notificationsAnimationView.visibility = View.GONE
        binding.toolbarHeader.notificationsContainer.visibility = View.VISIBLE
    }
}
