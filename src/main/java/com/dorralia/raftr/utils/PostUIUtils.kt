/*
 * Wires the reaction controls of a post's action bar and keeps them in step with the post's
 * reaction data. The public setup builds tap, long-press and reactions-list handlers and hands
 * them to a private overload, which fills the emoji slots and attaches the handlers. Reacting or
 * removing a reaction only posts a bus event carrying a callback. When that callback returns new
 * `Reactions`, `onReactedToPost` copies them into the same `Post` and runs the whole setup again,
 * so the view is always rebuilt from the post's current state.
 */
package com.dorralia.raftr.utils

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentManager
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.Reactions
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.PostActionBarBinding
import com.dorralia.raftr.events.MemberFollow
import com.dorralia.raftr.events.MemberUnfollow
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.reactionsdialog.ReactionsBottomSheetFragment
import com.dorralia.raftr.widgets.PostReactionPopUpWindow

/**
 * Users outside the post's raft get a `NotRaftMemberEvent` on both tap and long press instead of
 * any reaction change.
 */
fun setUpPostReactions(
    ownProfile: Profile,
    post: Post,
    actionBar: PostActionBarBinding,
    fragmentManager: FragmentManager
) {
    val bus = BusProvider.getInstance()
    val context = actionBar.root.context
    val onClickListener = View.OnClickListener {
        if (EntityUtils.containsRaft(ownProfile.myRafts, post.raft)) {
            // The emoji view is shown only when `post.myReaction` is set, so its visibility serves
            // as the "already reacted" test: a tap removes the existing reaction, otherwise it
            // adds the heart reaction.
            if (actionBar.postReactEmoji.visibility == View.VISIBLE) {
                removePostReaction(fragmentManager, ownProfile, post, actionBar)
            } else {
                val reaction = context.getString(R.string.heart_reaction)
                reactToPost(fragmentManager, ownProfile, post, actionBar, reaction)
            }
        } else {
            bus.post(NotRaftMemberEvent(post.raft))
        }
    }
    val onLongClickListener = View.OnLongClickListener {
        if (EntityUtils.containsRaft(ownProfile.myRafts, post.raft)) {
            val postReactionPopUpWindow = PostReactionPopUpWindow(
                { reaction ->
                    reactToPost(fragmentManager, ownProfile, post, actionBar, reaction) })
            postReactionPopUpWindow.showPopupWindow(actionBar.postReactImage)
        } else {
            bus.post(NotRaftMemberEvent(post.raft))
        }
        // Returning true marks the long press as consumed, so the view does not also run its click
        // listener.
        true
    }
    // Opens the reactions sheet for any user, member or not; follow toggles inside it become bus
    // events.
    actionBar.reactionsClick.setOnClickListener {
        trackReactionsViewed(actionBar.root.context, ownProfile, post)
        val fragment =
            ReactionsBottomSheetFragment(
                post = post,
                onFollowedUsernameClick = { profile, isFollow ->
                    sendFollowingUpdateEvent(profile, isFollow)
                })
        fragment.show(fragmentManager, fragment.tag)
    }
    setUpPostReactions(post, actionBar, onClickListener, onLongClickListener)
}

private fun setUpPostReactions(
    post: Post,
    actionBar: PostActionBarBinding,
    onClickListener: View.OnClickListener?,
    onLongClickListener: View.OnLongClickListener?
) {
    setupActionBarReactions(post, actionBar)
    actionBar.postReactImage.setOnClickListener(onClickListener)
    actionBar.postReactEmoji.setOnClickListener(onClickListener)
    // Long press opens the emoji picker only while the user has no reaction; once reacted, only a
    // tap (which removes) stays active.
    if (post.myReaction != null) {
        actionBar.postReactImage.setOnLongClickListener(null)
        actionBar.postReactEmoji.setOnLongClickListener(null)
    } else {
        actionBar.postReactImage.setOnLongClickListener(onLongClickListener)
        actionBar.postReactEmoji.setOnLongClickListener(onLongClickListener)
    }
}

/**
 * All three summary slots are hidden first because this runs again on the same binding after every
 * change, and slots left over from an earlier, larger count would otherwise stay visible.
 */
private fun setupActionBarReactions(post: Post, actionBar: PostActionBarBinding) {
    val myReaction = post.myReaction
    actionBar.reaction1.visibility = View.GONE
    actionBar.reaction2.visibility = View.GONE
    actionBar.reaction3.visibility = View.GONE
    if (myReaction != null) {
        actionBar.postReactEmoji.visibility = View.VISIBLE
        actionBar.postReactEmoji.text = myReaction.emojis[0]
    } else {
        actionBar.postReactEmoji.visibility = View.GONE
    }
    // Shows up to three top reactions. For example, `reactionsGroupCount` 2 shows `reaction1` and
    // `reaction2` and leaves `reaction3` hidden. `reactions` needs at least that many entries
    // (three at most), each with a first emoji, or the indexing throws.
    if (post.reactionsGroupCount > 0) {
        actionBar.postReactText.text = post.reactionsUserCount.toString()
        actionBar.postReactText.visibility = View.VISIBLE
        actionBar.reaction1.visibility = View.VISIBLE
        actionBar.reaction1.text = post.reactions[0].emojis[0]
        if (post.reactionsGroupCount > 1) {
            actionBar.reaction2.visibility = View.VISIBLE
            actionBar.reaction2.text = post.reactions[1].emojis[0]
        }
        if (post.reactionsGroupCount > 2) {
            actionBar.reaction3.visibility = View.VISIBLE
            actionBar.reaction3.text = post.reactions[2].emojis[0]
        }
    } else {
        actionBar.postReactText.visibility = View.GONE
    }
}

/**
 * Needs `post.myReaction` to be non-null, since its group is read with `!!`. The handler of the
 * event calls back with the updated reactions.
 */
fun removePostReaction(
    fragmentManager: FragmentManager,
    ownProfile: Profile,
    post: Post,
    actionBar: PostActionBarBinding
) {
    BusProvider
        .getInstance()
        .post(
            MainActivity.RemovePostReactionEvent(
                post,
                post.myReaction!!.group
            ) { reactions: Reactions ->
                onReactedToPost(fragmentManager, ownProfile, post, actionBar, reactions)
            })
}

fun reactToPost(
    fragmentManager: FragmentManager,
    ownProfile: Profile,
    post: Post,
    actionBar: PostActionBarBinding,
    emoji: String
) {
    BusProvider
        .getInstance()
        .post(
            MainActivity.ReactToPostEvent(post, emoji) { reactions: Reactions ->
                onReactedToPost(fragmentManager, ownProfile, post, actionBar, reactions)
            }
        )
}

/**
 * Mutates the shared `Post` in place, then re-runs the public setup so the listeners are recreated
 * over the new counts.
 */
fun onReactedToPost(
    fragmentManager: FragmentManager,
    ownProfile: Profile,
    post: Post,
    actionBar: PostActionBarBinding,
    reactions: Reactions
) {
    post.hasDefaultReaction = reactions.hasDefaultReaction
    post.reactions = reactions.reactions
    post.reactionsUserCount = reactions.reactionsUserCount
    post.reactionsGroupCount = reactions.reactionsGroupCount
    setUpPostReactions(ownProfile, post, actionBar, fragmentManager)
}

fun trackReactionsViewed(
    context: Context,
    ownProfile: Profile,
    post: Post
) {
    Analytics.with(context).track(TrackPosts.onPostReactionsViewed(ownProfile, post))
}

/**
 * The profile key is sent as a string. Only the follow event also carries the analytics id.
 */
fun sendFollowingUpdateEvent(
    profile: Profile,
    follow: Boolean
) {
    if (follow) {
        BusProvider
            .getInstance()
            .post(
                MemberFollow(
                    profile.pk.toString(),
                    profile.analyticsId
                )
            )
    } else {
        BusProvider
            .getInstance()
            .post(
                MemberUnfollow(profile.pk.toString())
            )
    }
}
