package com.dorralia.raftr.isolatedview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.PostAttachmentsAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.commentsList.ui.CommentsListFragment
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget
import com.dorralia.raftr.databinding.PostActionBarBinding
import com.dorralia.raftr.databinding.RepostItemCompactBinding
import com.dorralia.raftr.databinding.ViewAttachmentsListBinding
import com.dorralia.raftr.databinding.ViewPostTopicsBinding
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.post.BookmarkPostEvent
import com.dorralia.raftr.events.post.RemoveBookmarkPostEvent
import com.dorralia.raftr.events.posts.PostsFeedTopicFilterEvent
import com.dorralia.raftr.preview.setEventInfo
import com.dorralia.raftr.preview.setListInfo
import com.dorralia.raftr.preview.setPollInfo
import com.dorralia.raftr.preview.setPostInfo
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.getRaftFromProfile
import com.dorralia.raftr.utils.setUpPostReactions
import com.dorralia.raftr.views.SharePostBottomSheetFragment

fun ViewPostTopicsBinding.setupPostTopics(topics: List<Topic>?){
    if(topics != null && topics.isNotEmpty()) {
        root.visibility = View.VISIBLE
        val firstTopic = topics[0]
        topic1.text = firstTopic.iconEmoji
        topic1Label.text = firstTopic.name

        // Every branch sets the visibility of all later slots, so no slot keeps a state left from
        // an earlier call with more topics.
        if (topics.size > 1) {
            val secondTopic = topics[1]
            topic2.text = secondTopic.iconEmoji
            topic2Label.text = secondTopic.name
            topic2.visibility = View.VISIBLE
            topic2Label.visibility = View.VISIBLE

            if (topics.size > 2) {
                val thirdTopic = topics[2]
                topic3.text = thirdTopic.iconEmoji
                topic3Label.text = thirdTopic.name
                topic3.visibility = View.VISIBLE
                topic3Label.visibility = View.VISIBLE

                // At most three topics get their own slot and the rest are summed, so five topics
                // show three slots and "+2".
                if (topics.size > 3) {
                    val otherCount = topics.size - 3
                    otherTopicsCount.visibility = View.VISIBLE
                    otherTopicsCount.text = "+$otherCount"
                } else {
                    // Hide "other" view if there are only 3 topics
                    otherTopicsCount.visibility = View.GONE
                }
            } else {
                // Hide third topic if there are only two topics
                topic3.visibility = View.GONE
                topic3Label.visibility = View.GONE
                otherTopicsCount.visibility = View.GONE
            }
        } else {
            // Hide second and third topics if there's only one topic
            topic2.visibility = View.GONE
            topic2Label.visibility = View.GONE
            topic3.visibility = View.GONE
            topic3Label.visibility = View.GONE
            otherTopicsCount.visibility = View.GONE
        }
        // All three labels post the same event, carrying no topic.
        topic1Label.setOnClickListener{
            BusProvider.getInstance().post(PostsFeedTopicFilterEvent())
        }

        topic2Label.setOnClickListener{
            BusProvider.getInstance().post(PostsFeedTopicFilterEvent())
        }

        topic3Label.setOnClickListener{
            BusProvider.getInstance().post(PostsFeedTopicFilterEvent())
        }
    } else {
        root.visibility = View.GONE
    }
}

fun PostActionBarBinding.setRepliesCount(post: Post){
    // A null or zero count hides the counter. The count both picks the plural form and fills the
    // text.
    if (post.repliesCount != null && post.repliesCount!! > 0) {
        postCommentCounter.text = root.context.resources.getQuantityString(
            R.plurals.comments_count,
            post.repliesCount!!,
            post.repliesCount
        )
        postCommentCounter.visibility = View.VISIBLE
    } else {
        postCommentCounter.visibility = View.GONE
    }
}

fun PostActionBarBinding.setupPostViewCount(post:Post) {
    // The text is set even when the view is hidden, so it is current if a later call shows it.
    viewsCount.visibility = if(post.viewCount > 0) View.VISIBLE else View.GONE
    viewsCount.text = root.context.getString(R.string.view_counts, post.viewCount.toString())

}

fun addCommentsFragment(
    post: Post,
    addCommentWidget: AddCommentWidget,
    usersList: RecyclerView,
    addComment: Boolean,
    callbackCommentsLoaded: () -> Unit,
    callbackAddedComment: () -> Unit,
    callbackRemovedComment: () -> Unit,
): CommentsListFragment {
    val commentsFragment = CommentsListFragment.newInstance(post, true).apply {
        this.addCommentWidget = addCommentWidget
        this.usersList = usersList
        addCommentWidget.visibility = View.VISIBLE

        callbackMoreCommentsReceived = {
            callbackCommentsLoaded()
        }

        callbackCommentsShowed = {
            // Perform actions after comments are shown
            if (addComment) {
                // Runs on the main thread 500 ms after the comments are shown, and only when
                // addComment is true.
                Handler(Looper.getMainLooper()).postDelayed({
                    addCommentWidget.postComment.requestFocus()
                    ViewUtils.showKeyboard(addCommentWidget.context)
                }, 500L)
            }
        }

        this.callbackAddedComment = {
            callbackAddedComment()
        }
        this.callbackRemovedComment = {
            callbackRemovedComment()
        }

    }
    return commentsFragment
}

fun RepostItemCompactBinding.setupRePost(post: Post, profile: Profile){
    root.visibility = View.VISIBLE

    // All four containers are hidden first, so exactly one is visible after the when block.
    postRepostContainer.root.visibility = View.GONE
    listRepostContainer.root.visibility = View.GONE
    pollRepostContainer.root.visibility = View.GONE
    eventRepostContainer.root.visibility = View.GONE

    // A tap opens the reposted post, not the outer one.
    root.setOnClickListener { BusProvider.getInstance().post(PostClicked(post.repost, false)) }
    when {
        post.repost.event != null -> {
            post.repost.let { setEventInfo(eventRepostContainer, it, profile) }
            eventRepostContainer.root.visibility = View.VISIBLE
        }

        post.repost.contentList != null -> {
            post.repost.let { setListInfo(listRepostContainer, it) }
            listRepostContainer.root.visibility = View.VISIBLE
        }

        post.repost.poll != null -> {
            post.repost.let { setPollInfo(pollRepostContainer, it) }
            pollRepostContainer.root.visibility = View.VISIBLE
        }

        else -> {
            post.repost.let { setPostInfo(postRepostContainer, it) }
            postRepostContainer.root.visibility = View.VISIBLE
        }
    }
}

fun ViewAttachmentsListBinding.setUpAttachmentsList(
    post: Post,
    context: Context,
    profile: Profile,
) {
    // A new adapter is built on each call. An empty or null list hides the attachments.
    if (post.attachments != null && post.attachments?.isNotEmpty() == true) {
        val postAttachmentAdapter = PostAttachmentsAdapter(context, profile, post)
        postAttachments.adapter = postAttachmentAdapter
        postAttachments.visibility = View.VISIBLE
    } else {
        postAttachments.visibility = View.GONE
    }
}

fun PostActionBarBinding.setupPostActionBar(
    post: Post,
    profile: Profile,
    fragmentManager: FragmentManager
) {

    // Only members of the post's raft can share; others trigger NotRaftMemberEvent instead.
    postShareContainer.setOnClickListener {
        when {
            EntityUtils.containsRaft(profile.myRafts, post.raft) -> {
                onShareClicked(post, profile, fragmentManager)
                trackPostShared(post, profile, root.context)
            }
            else -> BusProvider.getInstance().post(NotRaftMemberEvent(post.raft))
        }
    }

    // The icon and its listener are replaced together on each call, so a tap always matches the
    // icon shown.
    if (post.isBookmark) {
        postBookmarkIcon.setImageResource(R.drawable.ic_bookmark_solid)

        postBookmarkIcon.setOnClickListener { BusProvider.getInstance().post(RemoveBookmarkPostEvent(post.pk.toString())) }
    } else {
        postBookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline)

        postBookmarkIcon.setOnClickListener { BusProvider.getInstance().post(BookmarkPostEvent(post)) }
    }


    setUpPostReactions(profile, post, this, fragmentManager)
    setupComments(post, profile)
    setupPostViewCount(post)
    // Must run after setUpPostReactions and setupComments, because it reads the visibility those
    // calls just set. The separator shows when either the reaction text or the comment counter is
    // visible.
    separator.visibility = if(postReactText.isVisible || postCommentCounter.isVisible) View.VISIBLE else View.GONE

}

private fun trackPostShared(
    post: Post,
    profile: Profile,
    context: Context
) {
    Analytics.with(context).track(
        TrackPosts.onPostShared(
            profile = profile,
            post = post,
            track_method = "Event Isolated",
        )
    )
}

private fun onShareClicked(
    post: Post,
    profile: Profile,
    fragmentManager: FragmentManager
) {
    val currentRaft =
        getRaftFromProfile(post.raft.pk, profile.myRafts)
    // True only for posts without an event in a raft where the user is leader or co-leader. It is
    // false when the raft is not in the profile's rafts.
    val menuDebugSuperAdminOnly =
        if (post.event == null) (currentRaft?.userIsLeaderOrCoLeader() == true) else false

    SharePostBottomSheetFragment.newInstance(menuDebugSuperAdminOnly, post)
        .show(fragmentManager, "SharePostMenu")
}

private fun PostActionBarBinding.setupComments(
    post: Post,
    profile: Profile,
) {
    // Non-members get a listener that posts NotRaftMemberEvent. The icon and counter share one
    // listener, so both act alike.
    val commentClickListener = if (EntityUtils.containsRaft(profile.myRafts, post.raft))
        // A null listener here throws a NullPointerException.
        UIBuilder.getOnCommentsClickedListener(post, BusProvider.getInstance())!!
    else
        View.OnClickListener { BusProvider.getInstance().post(NotRaftMemberEvent(post.raft)) }

    postCommentIcon.setOnClickListener(commentClickListener)

    postCommentCounter.setOnClickListener(commentClickListener)

    setRepliesCount(post)

    separator.visibility = if(postReactText.isVisible || postCommentCounter.isVisible) View.VISIBLE else View.GONE
}
