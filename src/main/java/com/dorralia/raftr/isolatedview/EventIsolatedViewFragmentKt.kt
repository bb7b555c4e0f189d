/*
 * Extension functions that bind a Post and a Profile to the event action bar, covering the share
 * button, interest, comments, view count and separator. setupEventActionBar is the entry point: it
 * calls setUpEventInterest, then setupComments (which fills the replies count), then
 * setupEventViewCount, and only then works out the separator from the widgets they left visible. A
 * user who is not a member of the post's raft gets a NotRaftMemberEvent posted on the bus instead
 * of the share or comment action.
 */
package com.dorralia.raftr.isolatedview

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentManager
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.EventActionBarBinding
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.setUpEventInterest
import com.dorralia.raftr.views.SharePostBottomSheetFragment

fun EventActionBarBinding.setRepliesCount(post: Post) {
    // A null or zero count hides the counter. A count of 3 is passed twice, once to pick the
    // plural form of comments_count and once as its format argument.
    if (post.repliesCount != null && post.repliesCount > 0) {
        postCommentCounter.text = root
                .context
                .resources
                .getQuantityString(
                        R.plurals.comments_count,
                        post.repliesCount,
                        post.repliesCount
                )
        postCommentCounter.visibility = View.VISIBLE
    } else {
        postCommentCounter.visibility = View.GONE
    }
}
fun EventActionBarBinding.setupEventViewCount(post: Post) {
    // A view count of 0 hides the label, but its text is still set.
    viewsCount.visibility = if (post.viewCount > 0) View.VISIBLE else View.GONE
    viewsCount.text = root.context.getString(R.string.view_counts , post.viewCount.toString())
}

fun EventActionBarBinding.setupEventActionBar(
    post: Post,
    profile: Profile,
    fragmentManager: FragmentManager
) {

    // Only posts that belong to a raft get a share button.
    if (post.raft != null) {
        postShareContainer.visibility = View.VISIBLE
        postShareContainer.setOnClickListener {
            // Membership is checked when the button is clicked, against the myRafts of the profile
            // captured at setup.
            if (EntityUtils.containsRaft(profile.myRafts, post.raft)) {
                onShareClicked(post,fragmentManager)
                trackEventShared(post, profile,root.context)
            } else
                BusProvider.getInstance().post(NotRaftMemberEvent(post.raft))
        }
    } else {
        postShareContainer.visibility = View.GONE
    }

    setUpEventInterest(profile, post, this)
    setupComments(post,profile)
    setupEventViewCount(post)
    // This must come after the calls above, because it reads the visibility they set.
    separator.visibility =
        if (eventInterestedText.visibility == View.VISIBLE || postCommentCounter.visibility == View.VISIBLE) View.VISIBLE
        else View.GONE
}

private fun onShareClicked(post: Post,fragmentManager: FragmentManager) {
    SharePostBottomSheetFragment.newInstance(false, post)
        .show(fragmentManager,"SharePostMenu")
}

/**
 * Every share is tracked with the fixed page name "Event Isolated".
 */
private fun trackEventShared(post: Post,
                             profile: Profile,
                             context: Context) {
    Analytics.with(context)
        .track(TrackEvents.onEventShared(profile, post, pageName = "Event Isolated"))
}

fun EventActionBarBinding.setupComments(post: Post,profile: Profile) {
    val clickListener =
        if (EntityUtils.containsRaft(profile.myRafts, post.raft)) UIBuilder.getOnCommentsClickedListener(post, BusProvider.getInstance())!!
        else View.OnClickListener {
            BusProvider.getInstance().post(NotRaftMemberEvent(post.raft))
        }
    postCommentIcon.setOnClickListener(clickListener)
    postCommentCounter.setOnClickListener(clickListener)
    setRepliesCount(post)
    // setupComments can run on its own, so it recomputes the separator from the current visibility
    // of the interest text.
    separator.visibility =
        if (eventInterestedText.visibility == View.VISIBLE || postCommentCounter.visibility == View.VISIBLE) View.VISIBLE
        else View.GONE
}
