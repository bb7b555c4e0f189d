package com.dorralia.raftr.main.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.RemoveContentActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.composer.ListComposerActivity
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.composer.RePostComposerActivity
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.EditPostClicked
import com.dorralia.raftr.events.GetProfileFromPushSuccessEvent
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.UnsubscribeFromEmailSuccessEvent
import com.dorralia.raftr.events.checkin.ShowCheckInEvent
import com.dorralia.raftr.events.eventscomponent.OpenEventsMapEvent
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.events.home.ConfirmPostDeleteEvent
import com.dorralia.raftr.events.notifications.UpdateNotificationCategoryTypeMuteUntil
import com.dorralia.raftr.events.posts.AdminDeletePostEvent
import com.dorralia.raftr.events.posts.SeeAllPopularPostsFeedRaftsEvent
import com.dorralia.raftr.events.posts.SeeAllYourPostsFeedRaftsEvent
import com.dorralia.raftr.events.posts.ToggleYoursPostsFeedHotEvent
import com.dorralia.raftr.events.profile.ActivityClickedEvent
import com.dorralia.raftr.events.userprofile.GetProfileSuccessEvent
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.utils.ViewUtils

/**
 * Main screen. Its bus subscribers route clicks, pushes and admin actions to the
 * current fragment, the composer, or the remove-content flow.
 */
class MainActivity: BaseActivityKt() {

    lateinit var binding: ActivityMainBinding
    lateinit var navHostFragment: NavHostFragment

    private val newPostActivityResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

    }

    @Subscribe
    fun onSeeAllYourRafts(event: SeeAllYourPostsFeedRaftsEvent) {
        navHostFragment.getCurrentFragment { }
    }

    @Subscribe
    fun onSeeAllPopularRafts(event: SeeAllPopularPostsFeedRaftsEvent) {
        navHostFragment.getCurrentFragment { }
    }

    @Subscribe
    fun onEventsMapsClicked(event: OpenEventsMapEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment !is EventsFragment) {
                // Skipped when EventsFragment is already current, so a second copy is not stacked.
                currentFragment.findNavController().navigate(R.id.eventsFragment, EventsFragment.newBundle(false))
            }
        }
    }

    @Subscribe
    fun onToggleHotFilter(event: ToggleYoursPostsFeedHotEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment !is ExploreFragment) {
                // Leaves the yours screen by popping it, and only when it is the current
                // destination outside Explore.
                if (currentFragment.findNavController().currentDestination?.id == R.id.yoursFragment) {
                    currentFragment.findNavController().popBackStack()
                }
            }
        }
    }

    @Subscribe
    fun onUpdateNotificationCategoryTypeMuteUntil(event: UpdateNotificationCategoryTypeMuteUntil) {
        Toast.makeText(this@MainActivity, "UpdateNotificationCategoryTypeMuteUntil", Toast.LENGTH_SHORT).show()
    }

    @Subscribe
    fun onUnsubscribeFromEmailSuccess(event: UnsubscribeFromEmailSuccessEvent) {
        // Its only button dismisses the dialog. The message comes from unsubscribedMessage.
        ViewUtils.makeAlertDialog(
            this@MainActivity,
            this@MainActivity.getString(R.string.unsubscribe_from_email),
            unsubscribedMessage,
            R.string.ok,
            { di: DialogInterface, i: Int -> di.dismiss() },
            -1,
            null,
            true
        ).show()
    }

    private val unsubscribedMessage: SpannableStringBuilder
        get() {
            val successfullyUnsubscribed = getString(R.string.successfully_unsubscribed)
            // The span's target comes from the active community's web client URL in the stored own
            // profile.
            val webClientUrl = sharedPreferences.getOwnProfile().getActiveCommunity().webClientUrl
            val unsubscribedStringBuilder = SpannableStringBuilder()
            unsubscribedStringBuilder.append(successfullyUnsubscribed)
            // The span always covers the last nine characters of the message, e.g. a 40-character
            // string gets a span from 31 to 40. setSpan throws if the text is shorter than nine
            // characters, because the start would be negative.
            unsubscribedStringBuilder.setSpan(
                UnsubscribedMessageSpan(webClientUrl, this),
                unsubscribedStringBuilder.length - 9,
                unsubscribedStringBuilder.length,
                0
            )
            return unsubscribedStringBuilder
        }

    @Subscribe
    fun onGetProfileFromPushSuccessEvent(event: GetProfileFromPushSuccessEvent) {
        // Only the "notification_profile" and "notification_message" push types are handled.
        // Others are ignored.
        if (event.pushType == "notification_profile") {
            // Your own profile opens the profile screen directly. Any other profile first asks for
            // confirmation in a dialog.
            if (event.profile.pk == sharedPreferences.getOwnProfile().pk) {
                navHostFragment.getCurrentFragment { currentFragment ->
                    currentFragment.findNavController().navigate(R.id.profileFragment)
                }
            } else {
                navHostFragment.getCurrentFragment { currentFragment ->
                    ViewUtils.makeAlertDialog(
                        this,
                        getString(R.string.profile),
                        String.format(
                            getString(R.string.this_is_the_profile_of),
                            event.profile.fullName
                        ),
                        R.string.visit,
                        { di: DialogInterface, i: Int ->
                            navHostFragment.navController.navigate(R.id.userProfileFragment, UserProfileFragment.newBundle(event.profile, false))
                        },
                        R.string.dismiss_button_text, { dialogInterface: DialogInterface?, i: Int -> },
                        true
                    ).show()
                }
            }
        } else if (event.pushType == "notification_message") {
            // The conversation is keyed by the sender's profile pk converted to Int.
            viewModel.markConversationAsRead(event.profile.pk.toInt())
            hideBaseLoading()
            navHostFragment.getCurrentFragment { currentFragment ->
                currentFragment.findNavController().navigate(R.id.messagesFragment)
            }
        }
    }

    @Subscribe
    fun onGetProfileSuccessEvent(event: GetProfileSuccessEvent) {
        // Prefs and raftrData are updated together so both hold the same own profile.
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment !is UserProfileFragment) {
                // While UserProfileFragment is showing, the fetched profile is not written to
                // either own-profile store.
                sharedPreferences.setOwnProfile(event.profile)
                raftrData.ownProfile = event.profile
            }
        }
    }

    @Subscribe
    fun onPostCommentClicked(event: CommentPostClicked) {
        // Opens post details with the comment flag set, unlike a plain post click.
        navHostFragment.getCurrentFragment { currentFragment ->
            currentFragment.findNavController().navigate(R.id.postDetailsFragment, PostDetailsFragment.newBundle(event.post, false, true))
        }
    }

    @Subscribe
    fun onPostClicked(event: PostClicked) {
        navHostFragment.getCurrentFragment { currentFragment ->
            currentFragment.findNavController().navigate(R.id.postDetailsFragment, PostDetailsFragment.newBundle(event.post, false, false))
        }
    }

    @Subscribe
    fun onPostClicked(event: OpenPostDetailEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            currentFragment.findNavController().navigate(R.id.postDetailsFragment, PostDetailsFragment.newBundle(event.post, false, false))
        }
    }

    @Subscribe
    fun onActivityClickedEvent(event: ActivityClickedEvent) {
        val url = event.url
        // "post" and "complete_checklist" share the slug path. "room" loads the chat room through
        // the view model.
        when (event.activityEventType) {
            "post", "complete_checklist" -> {
                val postSlug = Uri.parse(url).pathSegments[1]
                navHostFragment.getCurrentFragment { currentFragment ->
                    currentFragment.findNavController().navigate(R.id.postDetailsFragment, PostDetailsFragment.newBundle(postSlug, isAnnouncement = false, isCommentClicked = false))
                }
                return
            }
            "room" -> {
                // Everything after the first "room/" is kept, so the URL must contain "room/" and
                // be non-null, or the index or !! throws.
                val chatPathElements = url!!.split("room/").toTypedArray()
                // The question mark is escaped because split takes a regex here.
                // "…/room/42?utm_source=user" gives "42", and a URL without the suffix keeps its
                // whole tail.
                val roomPk = chatPathElements[1].split("\\?utm_source=user".toRegex()).toTypedArray()[0]
                viewModel.getChatRoom(roomPk, 0)
                return
            }
        }
        if (event.activityEventType == "follow_user") {
            // "…/profile/abc" gives "abc". The URL must be non-null and contain "/profile/".
            val profilePathElements = url!!.split("/profile/").toTypedArray()
            onProfileClicked(ProfileClicked(profilePathElements[1], "", ""))
            return
        }
        // Only types not handled above reach this line. Those select the home tab instead of
        // opening content.
        binding.bottomNavigationView.selectedItemId = R.id.homeFragment
    }

    @Subscribe
    fun onEditPostClicked(event: EditPostClicked) {

        val ownProfile = sharedPreferences.getOwnProfile()
        // `is Nothing?` holds only for null, so this branches on whether the post carries an
        // event.
        if (event.post.event !is Nothing?) {
            Analytics.with(this).track(
                TrackEvents.onEventEditOpen(ownProfile!!, event.post)
            )
        } else {
            Analytics.with(this).track(
                TrackPosts.onPostEditOpened(ownProfile!!, event.post)
            )
        }

        // Yields one of four context types, e.g. an event post with a raftPk gives
        // "contextual_raft_event".
        val contextType = if (event.post.event is Nothing?) {
            if (event.raftPk != null) "contextual_raft_post" else "contextual_post"
        } else {
            if (event.raftPk != null) "contextual_raft_event" else "contextual_event"
        }
        // The composer class follows the post type, see getComposerIntent.
        val postCreatorIntent = getComposerIntent(event.post)
        // The post being edited and its context type travel as extras to the composer.
        postCreatorIntent.putExtra("edit_post", event.post)
        postCreatorIntent.putExtra("contextual_type", contextType)
        newPostActivityResult.launch(postCreatorIntent)
    }

    /**
     * Picks the composer activity matching the post's content: repost, event, list, or plain post.
     */
    private fun getComposerIntent(post: Post): Intent {
        // Branch order decides the composer. A repost that also has an event or list opens the
        // repost composer.
        return when {
            post.repost != null -> {
                Intent(this@MainActivity, RePostComposerActivity::class.java)
            }
            post.event != null -> {
                Intent(this@MainActivity, EventComposerActivity::class.java)
            }
            post.contentList != null -> {
                Intent(this@MainActivity, ListComposerActivity::class.java)
            }
            else -> {
                Intent(this@MainActivity, PostComposerActivity::class.java)
            }
        }
    }

    @Subscribe
    fun onConfirmPostDelete(event: ConfirmPostDeleteEvent) {
        viewModel.onConfirmPostDelete(event)
    }

    @Subscribe
    fun onShowAdminCheckIn(event: ShowCheckInEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            currentFragment.findNavController().navigate(R.id.checkInListFragment)
        }
    }

    @Subscribe
    fun onAdminDeletePost(event: AdminDeletePostEvent) {
        val post: Post = event.post
        // Crossposted copies outside their original raft only get the cross-post removal dialog.
        // isOriginalCrosspostRaft must be non-null whenever crosspostedRafts is non-empty, or !!
        // throws.
        if (post.crosspostedRafts != null && !post.crosspostedRafts.isEmpty() && !post.isOriginalCrosspostRaft!!) {
            ViewUtils.makeAlertDialog(
                this,
                getString(R.string.remove_cross_post),
                getString(R.string.remove_cross_post_message),
                R.string.remove,
                { di: DialogInterface, _: Int ->
                    viewModel.currentAdapter = event.adapter
                    // Adapter and position are stored on the view model before the removal calls
                    // that follow.
                    viewModel.currentPosition = event.position
                    viewModel.removeCrossPost(post)

                    // Remove post from adapter list
                    viewModel.removePostFromAdapter()
                    di.dismiss()
                },
                R.string.cancel,
                { di: DialogInterface, _: Int -> di.dismiss() },
                false
            ).show()
        } else {
            if (event.post.event != null && !TextUtils.isEmpty(event.post.event.recurrences)) { // event is recurrent
                // A recurrence child lets the user remove just this occurrence (remove_parent
                // false) or the whole series (true).
                if (event.post.event.recurrenceParentPk != null) { // is recurrence child
                    ViewUtils.makeAlertDialog(
                        this,
                        R.string.recurring_delete_child_title,
                        R.string.recurring_delete_child_message,
                        R.string.recurring_edit_just_this,
                        { di: DialogInterface, _: Int ->
                            viewModel.currentAdapter = event.adapter
                            viewModel.currentPosition = event.position
                            val removeContentActivity = Intent(this, RemoveContentActivity::class.java)
                            removeContentActivity.putExtra("post", post)
                            removeContentActivity.putExtra("remove_parent", false)
                            // Every removal path uses request code 300, so the result alone does
                            // not tell which path started it.
                            startActivityForResult(removeContentActivity, 300)

                        },
                        R.string.recurring_edit_all_events,
                        { di: DialogInterface, _: Int ->
                            viewModel.currentAdapter = event.adapter
                            viewModel.currentPosition = event.position
                            val removeContentActivity = Intent(this, RemoveContentActivity::class.java)
                            removeContentActivity.putExtra("post", post)
                            removeContentActivity.putExtra("remove_parent", true)
                            startActivityForResult(removeContentActivity, 300)

                        },
                        R.string.post_dialog_negative,
                        { di: DialogInterface, _: Int -> di.dismiss() }
                    ).show()
                } else {
                    // A recurring post with no parent is removed together with its series.
                    viewModel.currentAdapter = event.adapter
                    viewModel.currentPosition = event.position
                    val removeContentActivity = Intent(this, RemoveContentActivity::class.java)
                    removeContentActivity.putExtra("post", post)
                    removeContentActivity.putExtra("remove_parent", true)
                    startActivityForResult(removeContentActivity, 300)
                }
            } else {
                viewModel.currentAdapter = event.adapter
                viewModel.currentPosition = event.position
                val removeContentActivity = Intent(this, RemoveContentActivity::class.java)
                removeContentActivity.putExtra("post", post)
                // Non-recurring posts carry no remove_parent extra.
                removeContentActivity.removeExtra("remove_parent")
                startActivityForResult(removeContentActivity, 300)
            }

        }
    }

}
